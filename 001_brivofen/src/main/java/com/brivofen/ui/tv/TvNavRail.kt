/*
 * Draws a TV side navigation rail that widens while any of its items holds focus and narrows
 * shortly after focus leaves. TvNavRail tracks whether focus is inside the item column and passes
 * that to rememberRailExpansion. That function animates a content width and derives each row's
 * width and the labels' opacity from it. These values are passed on as State objects and read
 * inside layout and graphicsLayer lambdas, so they are read during layout and drawing. Each rail
 * item has its own FocusRequester, which is used both to land focus on the selected section and to
 * route right presses into the content.
 */
package com.brivofen.ui.tv

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layout
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.tvSafeHorizontal
import com.brivofen.ui.designsystem.tvSafeVertical
import com.brivofen.ui.designsystem.tweenOrSnap
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.Global
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.Maps
import com.brivofen.ui.icons.Settings01
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.nav_servers
import com.brivofen.ui.resources.nav_settings
import com.brivofen.ui.resources.tv_nav_home
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.stringResource

@Composable
fun TvNavRail(
    selected: TvSection,
    onSelect: (TvSection) -> Unit,
    contentEntry: FocusRequester?,
    onFocusedChange: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
) {
    val colors = vpnColors()
    val leadingGutter = TvNavRailDefaults.leadingGutter(tvSafeHorizontal())
    // Vertical padding is at least VpnSpacing.xl and grows to the TV safe vertical inset whenever
    // that inset is larger.
    val verticalPadding = maxOf(VpnSpacing.xl, tvSafeVertical())
    // True while focus is anywhere inside the item column; it is set by onFocusChanged on the
    // Column below.
    var railFocused by remember { mutableStateOf(false) }
    val railExpansion = rememberRailExpansion(railFocused, onFocusedChange)
    // Every TvSection gets a requester, created once, so getValue never throws for any selected
    // value, even one with no rail entry.
    val itemRequesters = remember { TvSection.entries.associateWith { FocusRequester() } }
    // Read inside the focusProperties lambda, so onEnter sees the latest selection without the
    // modifier chain being rebuilt.
    val selectedState = rememberUpdatedState(selected)

    Box(
        modifier = modifier
            .fillMaxHeight()
            .tvRailPanel(leadingGutter, railExpansion.contentWidth, colors.navRailBackground)
            .padding(start = leadingGutter, top = verticalPadding, bottom = verticalPadding),
        contentAlignment = Alignment.TopStart,
    ) {
        Column(
            modifier = Modifier
                .align(Alignment.CenterStart)
                .onFocusChanged { railFocused = it.hasFocus }
                .focusProperties {
                    // Entering the rail lands on the currently selected section.
                    onEnter = {
                        if (itemRequesters.getValue(selectedState.value).requestFocus(requestedFocusDirection)) {
                            // Once the selected item has taken focus, the default entry target is
                            // cancelled, so focus does not go to whichever item lies nearest in
                            // the direction of travel.
                            cancelFocusChange()
                        }
                    }
                }
                .focusGroup(),
            verticalArrangement = Arrangement.spacedBy(TvHomeConstants.RailItemSpacing),
            horizontalAlignment = Alignment.Start,
        ) {
            // Items appear in tvRailEntries order; an item is highlighted only when its section
            // equals selected.
            tvRailEntries.forEach { entry ->
                val label = stringResource(entry.label)
                TvRailItem(
                    icon = entry.icon,
                    label = label,
                    selected = entry.section == selected,
                    rowWidth = railExpansion.itemRowWidth,
                    labelAlpha = railExpansion.labelAlpha,
                    onClick = { onSelect(entry.section) },
                    focus = TvRailItemFocus(itemRequesters.getValue(entry.section), contentEntry),
                )
            }
        }
    }
}

/**
 * The panel is as wide as the gutter plus the animated content width, which is read at layout
 * time. The background comes after the sizing, so it fills the full animated width.
 */
private fun Modifier.tvRailPanel(
    leadingGutter: Dp,
    contentWidth: State<Dp>,
    color: Color,
): Modifier = animatedWidth { leadingGutter + contentWidth.value }.background(color)

/**
 * Forces the child to exactly the width returned by the lambda, clamped into the incoming
 * constraints. For example, a requested width beyond maxWidth is cut to maxWidth. Because the
 * lambda runs during measurement, a State read inside it triggers relayout rather than
 * recomposition.
 */
private fun Modifier.animatedWidth(width: () -> Dp): Modifier = layout { measurable, incoming ->
    val targetWidth = width().roundToPx().coerceIn(incoming.minWidth, incoming.maxWidth)
    val placeable = measurable.measure(
        incoming.copy(minWidth = targetWidth, maxWidth = targetWidth),
    )
    layout(targetWidth, placeable.height) {
        placeable.place(0, 0)
    }
}

@Composable
private fun rememberRailExpansion(
    railFocused: Boolean,
    onFocusedChange: (Boolean) -> Unit,
): RailExpansion {
    // expanded lags behind railFocused. It turns true at once but false only after 120 ms. The
    // effect restarts on each change, so focus that leaves and returns within 120 ms cancels the
    // pending collapse.
    var expanded by remember { mutableStateOf(false) }
    LaunchedEffect(railFocused) {
        // The caller learns of every focus change, including the initial false on first
        // composition.
        onFocusedChange(railFocused)
        if (railFocused) {
            expanded = true
        } else {
            delay(120L)
            expanded = false
        }
    }

    val reducedMotion = LocalReducedMotion.current
    // Expanding takes 220 ms and collapsing takes 160 ms; the duration is passed through
    // tweenOrSnap together with the reduced-motion flag.
    val contentWidth = animateDpAsState(
        targetValue = if (expanded) TvHomeConstants.RailExpandedContent else TvHomeConstants.RailCollapsedContent,
        animationSpec = tweenOrSnap(if (expanded) 220 else 160, reducedMotion),
        label = "tvRailWidth",
    )
    // The row width is the content width minus RailGutter, recomputed whenever the animated width
    // changes.
    val itemRowWidth = remember(contentWidth) {
        derivedStateOf { contentWidth.value - TvHomeConstants.RailGutter }
    }
    // Labels fade in only over the last 45% of the expansion.
    val labelAlpha = remember(contentWidth) {
        derivedStateOf {
            val expand = TvHomeConstants.RailExpandedContent - TvHomeConstants.RailCollapsedContent
            // The expansion fraction is clamped to 0..1 and then remapped. A fraction of 0.55
            // gives alpha 0, 0.775 gives (0.225 / 0.45) = 0.5, and 1 gives 1.
            val fraction = ((contentWidth.value - TvHomeConstants.RailCollapsedContent).value / expand.value)
                .coerceIn(0f, 1f)
            ((fraction - 0.55f) / 0.45f).coerceIn(0f, 1f)
        }
    }
    // The State objects themselves are handed on, not their values, so each reader subscribes in
    // its own phase.
    return remember(contentWidth, itemRowWidth, labelAlpha) { RailExpansion(contentWidth, itemRowWidth, labelAlpha) }
}

@Composable
private fun TvRailItem(
    icon: ImageVector,
    label: String,
    selected: Boolean,
    rowWidth: State<Dp>,
    labelAlpha: State<Float>,
    onClick: () -> Unit,
    focus: TvRailItemFocus,
    modifier: Modifier = Modifier,
) {
    val colors = vpnColors()
    val tint by animateColorAsState(
        targetValue = if (selected) colors.textPrimary else colors.navBarInactiveIcon,
        animationSpec = TvRailTintSpec,
        label = "tvRailItemTint",
    )
    val labelColor by animateColorAsState(
        targetValue = if (selected) colors.textPrimary else colors.textSecondary,
        animationSpec = TvRailTintSpec,
        label = "tvRailLabelTint",
    )
    // A selected icon grows to 1.08 on a spring unless reduced motion is on. The scale is applied
    // in graphicsLayer, so it never changes the item's layout size.
    val selectedScale by animateFloatAsState(
        targetValue = if (selected && !LocalReducedMotion.current) 1.08f else 1f,
        animationSpec = spring(stiffness = 400f),
        label = "tvRailSelectedScale",
    )
    val shape = TvHomeConstants.RailItemShape
    // The row width follows the animated rowWidth, and the clip cuts off any part of the label
    // past that width.
    val rowModifier = modifier
        .animatedWidth { rowWidth.value }
        .height(TvHomeConstants.RailItemSize)
        .clip(shape)
    Row(
        modifier = rowModifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Only the square icon box is focusable and clickable; the label sits outside the focus
        // target.
        Box(
            modifier = Modifier
                .size(TvHomeConstants.RailItemSize)
                .focusRequester(focus.requester)
                .focusProperties {
                    // Pressing right from any item jumps to contentEntry when one is given;
                    // otherwise focus search uses its default.
                    end = focus.contentEntry ?: FocusRequester.Default
                }
                .tvFocusableCard(
                    shape = shape,
                    onClick = onClick,
                    scaleOnFocus = 1f,
                ),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = icon,
                contentDescription = label,
                modifier = Modifier
                    .size(TvHomeConstants.RailIconSize)
                    .graphicsLayer {
                        scaleX = selectedScale
                        scaleY = selectedScale
                    },
                tint = tint,
            )
        }
        Spacer(Modifier.width(TvHomeConstants.RailLabelGap))
        TvRailItemLabel(label, selected, labelColor, labelAlpha)
    }
}

@Composable
private fun TvRailItemLabel(
    label: String,
    selected: Boolean,
    color: Color,
    labelAlpha: State<Float>,
) {
    // An unbounded wrapContentWidth lets the label measure at full width even while the row is
    // collapsed. Its overflow is hidden by the row clip, and its alpha is applied at draw time.
    Text(
        text = label,
        modifier = Modifier
            .graphicsLayer { alpha = labelAlpha.value }
            .wrapContentWidth(Alignment.Start, unbounded = true),
        style = MaterialTheme.typography.titleMedium,
        color = color,
        fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
        maxLines = 1,
        softWrap = false,
        overflow = TextOverflow.Clip,
    )
}

/**
 * A single 140 ms tween shared by the icon tint and the label color.
 */
private val TvRailTintSpec = tween<androidx.compose.ui.graphics.Color>(
    durationMillis = 140,
    easing = AnimationConstants.Easings.tint,
)

/**
 * The order of this list is the on-screen order; SPECIALTY has no entry of its own.
 */
private val tvRailEntries: List<TvRailEntry> = listOf(
    TvRailEntry(TvSection.HOME, HugeIcons.Maps, Res.string.tv_nav_home),
    TvRailEntry(TvSection.COUNTRIES, HugeIcons.Global, Res.string.nav_servers),
    TvRailEntry(TvSection.SETTINGS, HugeIcons.Settings01, Res.string.nav_settings),
)

/**
 * SPECIALTY maps to COUNTRIES, the section whose rail item represents it; every other section maps
 * to itself.
 */
fun TvSection.railSection(): TvSection = when (this) {
    TvSection.SPECIALTY -> TvSection.COUNTRIES
    else -> this
}
