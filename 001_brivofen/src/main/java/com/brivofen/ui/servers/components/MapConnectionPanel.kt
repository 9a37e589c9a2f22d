/*
 * Renders a scrollable panel that stacks an optional subscription slot, a row of server-section
 * buttons and a caller-supplied header, in that order. MapConnectionPanel builds the column,
 * HomeServerSections creates one button per ServersFilter entry, and HomeSectionButton draws each
 * one. A tap passes the matching filter back through onOpenSection, so the caller decides what
 * opening a section means.
 */
package com.brivofen.ui.servers.components

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.servers.ServersFilter
import org.jetbrains.compose.resources.stringResource

/**
 * This is a minimum height, so a button can grow taller when its label wraps onto a second line.
 */
private val SectionButtonHeight = 44.dp
private val SectionLabelSize = 13.sp

@Composable
fun MapConnectionPanel(
    onOpenSection: (ServersFilter) -> Unit,
    header: @Composable () -> Unit,
    modifier: Modifier = Modifier,
    subscription: (@Composable () -> Unit)? = null,
) {
    // Background is set before verticalScroll so it fills the visible area. Padding comes after
    // the scroll, so the bottom gap belongs to the scrolled content and is only seen at the end.
    Column(
        modifier =
            modifier
                .fillMaxWidth()
                .background(vpnColors().background)
                .verticalScroll(rememberScrollState())
                .padding(bottom = VpnSpacing.md),
    ) {
        // The spacer sits inside the let, so a null subscription leaves no empty gap above the
        // sections.
        subscription?.let {
            it()
            Spacer(Modifier.height(VpnSpacing.sm))
        }
        HomeServerSections(onOpenSection = onOpenSection)
        Spacer(Modifier.height(VpnSpacing.sm))
        header()
    }
}

@Composable
private fun HomeServerSections(onOpenSection: (ServersFilter) -> Unit) {
    Row(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = VpnScreenPadding.horizontal()),
        horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
    ) {
        // Buttons follow the declaration order of the entries, and weight(1f) gives them equal
        // widths. With three entries, each takes a third of the row after the two sm gaps are
        // taken out.
        ServersFilter.entries.forEach { section ->
            val label = stringResource(section.labelRes)
            HomeSectionButton(
                label = label,
                onClick = { onOpenSection(section) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun HomeSectionButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier,
) {
    // One interaction source is shared by pressScale and clickable, so the scale reacts to the
    // same presses that trigger onClick.
    val interactionSource = remember { MutableInteractionSource() }
    val shape = VpnRadius.unifiedShape
    // clip comes before background and clickable, so both the fill and the press indication stay
    // inside the rounded shape.
    Box(
        modifier =
            modifier
                .heightIn(min = SectionButtonHeight)
                .pressScale(pressedScale = 0.98f, interactionSource = interactionSource)
                .tvFocusRing(shape = shape)
                .clip(shape)
                .background(vpnColors().surfaceVariant)
                .clickable(
                    interactionSource = interactionSource,
                    indication = LocalIndication.current,
                    role = Role.Button,
                    onClick = onClick,
                )
                .padding(horizontal = VpnSpacing.xs, vertical = VpnSpacing.sm),
        contentAlignment = Alignment.Center,
    ) {
        // Long labels wrap to at most two lines, and heightIn lets the box grow to fit them.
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
