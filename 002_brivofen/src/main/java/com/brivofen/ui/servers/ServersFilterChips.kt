/*
 * Draws a horizontally scrolling row with one filter chip per ServersFilter entry and keeps the
 * selected chip scrolled into view. Each chip reports its measured width into a shared list
 * indexed by enum ordinal. An effect keyed on the selection waits until the viewport and every
 * width are nonzero, then adds up padding, widths and spacing to find the chip's edges and scrolls
 * by the smallest amount that shows it. ServersFilterChip wraps the Material FilterChip with theme
 * colors and drops the minimum touch target on TV.
 */
package com.brivofen.ui.servers

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.LocalMinimumInteractiveComponentSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.IntSize
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.VpnTheme
import kotlinx.coroutines.flow.first
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun ServersFilterChips(
    selected: ServersFilter,
    onSelected: (ServersFilter) -> Unit,
    entry: ChipEntry? = null,
) {
    val scroll = rememberScrollState()
    val reducedMotion = LocalReducedMotion.current
    val screenPadding = VpnScreenPadding.horizontal()
    val density = LocalDensity.current
    // Reveal the selected chip on first composition and after selection changes.
    // Each chip's width is measured; when the selected chip is (partially) off-screen,
    // scroll it fully into view.
    val chipWidths = remember { mutableStateListOf<Int>().apply { for (i in ServersFilter.entries.indices) add(0) } }
    // Survives recomposition, so only the first run of the effect jumps instantly; later
    // selections animate unless reduced motion is on.
    val firstReveal = remember { mutableStateOf(true) }
    // A new selection cancels any scroll still running and starts again with the new chip.
    LaunchedEffect(selected) {
        // Wait until layout is ready (viewport and widths settle), then scroll the chip into view.
        snapshotFlow { scroll.viewportSize > 0 && chipWidths.all { it > 0 } }.first { it }
        // Dp values are turned into pixels here because the measured widths and the scroll state
        // are both in pixels.
        val padPx = with(density) { screenPadding.roundToPx() }
        val spacingPx = with(density) { VpnSpacing.sm.roundToPx() }
        // Compute chip left offset in row coordinates (accounting for padding + preceding chips + spacing).
        var left = padPx
        // With padPx 16, spacingPx 8, widths [80, 100, 90] and ordinal 2, left is 16 + 88 + 108 =
        // 212 and right is 302.
        for (i in 0 until selected.ordinal) left += chipWidths[i] + spacingPx
        val right = left + chipWidths[selected.ordinal]
        // The chip counts as visible only with a padding margin on each side. Continuing the
        // example with viewport 250 and scroll 0, left - pad is 196, which is not below 0. Right +
        // pad is 318, which is beyond 250, so the target is 68.
        val target = when {
            left - padPx < scroll.value -> (left - padPx)
            right + padPx > scroll.value + scroll.viewportSize -> (right + padPx - scroll.viewportSize)
            else -> null
        }
        if (target != null) {
            // The clamp keeps the target inside the scrollable range, for example when the last
            // chip's margin reaches past the end.
            val to = target.coerceIn(0, scroll.maxValue)
            if (firstReveal.value || reducedMotion) scroll.scrollTo(to) else scroll.animateScrollTo(to)
        }
        // This is cleared even when no scroll was needed, so every later change animates.
        firstReveal.value = false
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .horizontalScroll(state = scroll)
            .padding(horizontal = screenPadding, vertical = VpnSpacing.xs),
        // Chips keep their measured widths and scroll horizontally with fixed spacing.
        horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        ServersFilter.entries.forEach { filter ->
            val label = stringResource(filter.labelRes)
            val isSelected = selected == filter
            // Keeping the lambda's identity stable avoids recomposing the chip when only the
            // parent recomposes.
            val onClick = remember(filter, onSelected) { { onSelected(filter) } }
            // Only the chip matching the registered entry gets its focus requester.
            val chipFocus = if (entry != null && entry.filter == filter) {
                Modifier.focusRequester(entry.requester)
            } else Modifier
            // Entries are iterated in order, so filter.ordinal matches both this chip's position
            // and its slot in chipWidths. A width change updates the state the effect is waiting
            // on.
            val onSizeChanged = remember(filter) {
                { size: IntSize -> chipWidths[filter.ordinal] = size.width }
            }
            ServersFilterChip(
                label = label,
                selected = isSelected,
                onClick = onClick,
                modifier = chipFocus.onSizeChanged(onSizeChanged),
            )
        }
    }
}

@Composable
fun ServersFilterChip(
    label: String,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier
) {
    val isTv = LocalIsTv.current
    // On TV the chip keeps its own size instead of the minimum interactive size.
    val chipMinimumTouchTarget = if (isTv) {
        Dp.Unspecified
    } else {
        LocalMinimumInteractiveComponentSize.current
    }
    // The override applies only inside this FilterChip, so sibling components keep the inherited
    // minimum size.
    CompositionLocalProvider(LocalMinimumInteractiveComponentSize provides chipMinimumTouchTarget) {
        FilterChip(
            selected = selected,
            onClick = onClick,
            label = {
                Text(
                    text = label,
                    color = if (selected) {
                        // An explicit Text color takes precedence over the chip's label content
                        // color, so it repeats the selected and unselected label colors passed to
                        // filterChipColors below.
                        VpnTheme.colors.onPrimary
                    } else {
                        VpnTheme.colors.onBackground
                    }
                )
            },
            modifier = modifier,
            colors = FilterChipDefaults.filterChipColors(
                selectedContainerColor = VpnTheme.colors.primary,
                containerColor = VpnTheme.colors.surface,
                selectedLabelColor = VpnTheme.colors.onPrimary,
                labelColor = VpnTheme.colors.onBackground
            )
        )
    }
}
