/*
 * Builds a scrollable panel that stacks an optional subscription slot, a row of equal-width
 * section buttons (one per ServersFilter entry) and a caller-supplied header. A tap on a button
 * reports its filter to onOpenSection, so this panel only renders and forwards, with no state of
 * its own. The private helpers are called top-down: the panel calls the row, and the row calls one
 * button per filter.
 */
package com.brivofen.ui.servers.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivofen.ui.designsystem.ClickOptions
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.pressClickable
import com.brivofen.ui.designsystem.tileRim
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.servers.ServersFilter
import org.jetbrains.compose.resources.stringResource

/**
 * The content is drawn in a fixed order: subscription (if given), then the section row, then
 * header. The header lambda is drawn last even though it is named header.
 */
@Composable
fun MapConnectionPanel(
    onOpenSection: (ServersFilter) -> Unit,
    header: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    subscription: (@Composable () -> Unit)? = null,
) {
    // Because padding is applied after verticalScroll, the bottom gap belongs to the scrolled
    // content and scrolls with it rather than staying fixed under the viewport.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .background(vpnColors().background)
                .verticalScroll(rememberScrollState())
                .padding(bottom = VpnSpacing.md),
    ) {
        // When subscription is null, its spacer is skipped too, so the section row sits flush at
        // the top.
        subscription?.let {
            it()
            Spacer(Modifier.height(VpnSpacing.sm))
        }
        HomeServerSections(onOpenSection = onOpenSection)
        Spacer(Modifier.height(VpnSpacing.sm))
        header()
    }
}

/**
 * Each button is given the filter it stands for and reports only that filter.
 */
@Composable
private fun HomeServerSections(onOpenSection: (ServersFilter) -> Unit) {
    // IntrinsicSize.Min makes the Row as tall as its tallest button needs, and each child's
    // fillMaxHeight then stretches to that height. For example, if one label wraps to two lines,
    // every button grows to match it.
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .height(IntrinsicSize.Min)
                .padding(horizontal = VpnScreenPadding.horizontal()),
        horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
    ) {
        // The buttons follow the declaration order of the enum. With three entries, weight(1f)
        // gives each button one third of the width that remains after the sm gaps.
        ServersFilter.entries.forEach { filter ->
            val label = stringResource(filter.labelRes)
            HomeSectionButton(
                label = label,
                onClick = { onOpenSection(filter) },
                modifier = Modifier.weight(1f).fillMaxHeight(),
            )
        }
    }
}

/**
 * The caller's modifier comes first, so its weight and fillMaxHeight take effect before the
 * minimum height and click handling are added.
 */
@Composable
private fun HomeSectionButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    val shape = VpnRadius.unifiedShape
    Box(
        modifier =
            modifier
                .heightIn(min = SectionButtonHeight)
                .pressClickable(
                    onClick = onClick,
                    options = ClickOptions(role = Role.Button),
                    // Focus ring, clipped background and rim drawn by the pressable tile
                    decoration =
                        Modifier
                            .tvFocusRing(shape)
                            .clip(shape)
                            .background(vpnColors().surfaceVariant)
                            .tileRim(shape = shape),
                ).padding(horizontal = VpnSpacing.xs, vertical = VpnSpacing.sm),
        contentAlignment = Alignment.Center,
    ) {
        // Labels are capped at two lines and centred, and the fontSize here overrides the size
        // from labelLarge.
        Text(
            text = label,
            color = vpnColors().textPrimary,
            fontSize = SectionLabelSize,
            textAlign = TextAlign.Center,
            maxLines = 2,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * This is a minimum height, so two-line labels can make the button taller than 44dp.
 */
private val SectionButtonHeight = 44.dp
private val SectionLabelSize = 13.sp
