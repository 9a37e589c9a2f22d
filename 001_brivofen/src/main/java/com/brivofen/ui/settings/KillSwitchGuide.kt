/*
 * Builds a bottom sheet that walks the user through turning on the kill switch, with an
 * illustration, a title, a lede, three tappable steps and a button that opens the settings.
 * KillSwitchGuideContent owns a KillSwitchGuideState holding the current step index, which the
 * illustration and the step list both read. A lifecycle-bound coroutine calls either play or
 * showStill with that step, depending on reduced motion. Tapping a step writes the new index into
 * the state and bumps a key, which restarts the coroutine from that step. Each step row animates
 * its colours between active and inactive and is read by screen readers as one label.
 */
package com.brivofen.ui.settings

import androidx.compose.animation.animateColorAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import com.brivofen.ui.components.BottomSheetContainer
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.kill_switch_lede
import com.brivofen.ui.resources.kill_switch_open_settings
import com.brivofen.ui.resources.kill_switch_step_cd
import com.brivofen.ui.resources.kill_switch_step_gear
import com.brivofen.ui.resources.kill_switch_step_open
import com.brivofen.ui.resources.kill_switch_step_toggles
import com.brivofen.ui.resources.settings_kill_switch_title

import org.jetbrains.compose.resources.stringResource

/**
 * Diameter of the circular number token in each step row; the numeral is centred inside it.
 */
private val STEP_NUMBER_SIZE = 26.dp

/**
 * Bottom sheet that shows how to turn on the kill switch in three steps;
 * tapping a step jumps there. Ends with a button that opens the settings.
 */
@Composable
fun KillSwitchGuideSheet(
    onOpenSettings: () -> Unit,
    onDismiss: () -> Unit,
) {
    // verticalScroll comes before the paddings, so the bottom padding scrolls with the content
    // instead of staying fixed at the sheet edge.
    BottomSheetContainer(onDismiss = onDismiss) {
        KillSwitchGuideContent(
            onOpenSettings = onOpenSettings,
            modifier = Modifier
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = VpnScreenPadding.horizontal())
                .padding(bottom = VpnSpacing.xxl),
        )
    }
}

/** Sheet body: three steps, an auto-playing illustration, and the settings action. */
@Composable
fun KillSwitchGuideContent(
    onOpenSettings: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val reduceMotion = LocalReducedMotion.current
    // remember has no keys, so the start step is fixed at first composition: index 2 (the last of
    // the three steps) under reduced motion, 0 otherwise. Toggling reduced motion later does not
    // recreate the state.
    val state = remember { KillSwitchGuideState(if (reduceMotion) 2 else 0) }
    // Replays each time the lifecycle reaches STARTED.
    val lifecycleOwner = LocalLifecycleOwner.current
    // Only a restart trigger for the effect below; its value is never read otherwise, so tapping
    // the same step twice still restarts playback.
    var playKey by remember { mutableIntStateOf(0) }

    // One coroutine drives both behaviours; toggling reduce-motion restarts it.
    LaunchedEffect(playKey, reduceMotion, lifecycleOwner.lifecycle) {
        // repeatOnLifecycle cancels the block when the lifecycle drops below STARTED and runs it
        // again on return, reading state.step afresh, so playback resumes from the current step
        // rather than from 0.
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            if (reduceMotion) state.showStill(state.step) else state.play(state.step)
        }
    }

    // Children are centred here; the step list overrides this with its own start alignment.
    Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        KillSwitchIllustration(state)

        Spacer(Modifier.height(VpnSpacing.lg))

        // heading() marks the title so screen-reader users can jump to it.
        Text(
            text = stringResource(Res.string.settings_kill_switch_title),
            style = MaterialTheme.typography.headlineSmall,
            color = vpnColors().textPrimary,
            textAlign = TextAlign.Center,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.semantics { heading() },
        )
        Spacer(Modifier.height(VpnSpacing.sm))
        Text(
            text = stringResource(Res.string.kill_switch_lede),
            style = MaterialTheme.typography.bodyMedium,
            color = vpnColors().textSecondary,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(VpnSpacing.lg))

        // The step is written before playKey changes, so the relaunched effect reads the tapped
        // index when it restarts.
        KillSwitchSteps(
            active = state.step,
            onSelect = {
                state.step = it
                playKey++
            },
        )

        Spacer(Modifier.height(VpnSpacing.xl))

        // onOpenSettings is passed through unchanged; this content never calls onDismiss itself.
        VpnButton(
            text = stringResource(Res.string.kill_switch_open_settings),
            onClick = onOpenSettings,
            fullWidth = true,
        )
    }
}

@Composable
private fun KillSwitchSteps(active: Int, onSelect: (Int) -> Unit) {
    // List order fixes the step indices 0, 1 and 2 that state.step and the illustration share.
    val labels = listOf(
        stringResource(Res.string.kill_switch_step_open),
        stringResource(Res.string.kill_switch_step_gear),
        stringResource(Res.string.kill_switch_step_toggles),
    )
    // Steps align to the start, unlike the centred content above.
    Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.Start) {
        // A row is active only when its index equals active, so a value outside 0..2 highlights no
        // row.
        labels.forEachIndexed { index, label ->
            KillSwitchStepRow(
                index = index,
                text = label,
                active = index == active,
                onClick = { onSelect(index) },
            )
        }
    }
}

@Composable
private fun KillSwitchStepRow(index: Int, text: String, active: Boolean, onClick: () -> Unit) {
    val colors = vpnColors()
    val reduceMotion = LocalReducedMotion.current
    // One 140 ms spec drives all four colour animations, so fill, ink, ring and label change in
    // step; reduceMotion is passed through to fadeSpec.
    val spec = fadeSpec<Color>(140, reduceMotion, AnimationConstants.Easings.tint)
    val numberFill by animateColorAsState(
        targetValue = if (active) colors.accent else Color.Transparent,
        animationSpec = spec,
        label = "stepFill",
    )
    // Number ink crossfades with its fill so the numeral stays legible either
    // way: on-accent ink on the filled token, secondary ink otherwise.
    val numberInk by animateColorAsState(
        targetValue = if (active) colors.onAccent else colors.textSecondary,
        animationSpec = spec,
        label = "stepNumber",
    )
    // Inactive rings use secondary ink at half alpha so they stay visible on a transparent fill.
    val ring by animateColorAsState(
        targetValue = if (active) colors.accent else colors.textSecondary.copy(alpha = 0.5f),
        animationSpec = spec,
        label = "stepRing",
    )
    val labelInk by animateColorAsState(
        targetValue = if (active) colors.textPrimary else colors.textSecondary,
        animationSpec = spec,
        label = "stepText",
    )

    // The announced number is 1-based: for index 0, the format receives 1 and the first label.
    val stepDescription = stringResource(Res.string.kill_switch_step_cd, index + 1, text)
    // clip comes before clickable so the ripple keeps to the rounded shape, and padding comes
    // after it so the padded area is still tappable.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(VpnRadius.unifiedShape)
            .clickable(onClick = onClick)
            // Explicit contentDescription reads the whole step as one label.
            .semantics { contentDescription = stepDescription }
            .padding(horizontal = VpnSpacing.xs, vertical = VpnSpacing.sm),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // clearAndSetSemantics hides the token, so the numeral is not announced separately from
        // the row's description.
        Box(
            modifier = Modifier
                .size(STEP_NUMBER_SIZE)
                .background(numberFill, CircleShape)
                .border(1.dp, ring, CircleShape)
                // Whole-label read carries the index; this numeral must not.
                .clearAndSetSemantics {},
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = (index + 1).toString(),
                style = MaterialTheme.typography.labelLarge,
                color = numberInk,
                fontWeight = FontWeight.SemiBold,
            )
        }
        Spacer(Modifier.width(VpnSpacing.md))
        // weight(1f) gives the label all the width left after the token and spacer; its semantics
        // are cleared because the row description already contains this text.
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            color = labelInk,
            modifier = Modifier
                .weight(1f)
                .clearAndSetSemantics {},
        )
    }
}
