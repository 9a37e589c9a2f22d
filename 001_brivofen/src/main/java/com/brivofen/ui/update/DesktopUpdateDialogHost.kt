/*
 * Shows the desktop update prompt: a banner at the top of the window plus modal dialogs, all
 * driven by the updater's state flow. The host reads the updater from DesktopUiGraph, returns
 * early when it is unsupported, collects its state, and wraps its methods in DesktopUpdateActions.
 * DesktopUpdatePrompt always composes the banner and adds a dialog when the state is Blocked or
 * Failed. The banner maps each state to a BannerContent for title, hint, progress and buttons, and
 * keeps the last shown state so its exit animation still has content. The dialogs close through
 * the same action set.
 */
package com.brivofen.ui.update

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.di.DesktopUiGraph
import com.brivofen.ui.platform.DesktopPackaging
import com.brivofen.ui.platform.update.DesktopUpdateState
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.desktop_update_banner_available
import com.brivofen.ui.resources.desktop_update_banner_later
import com.brivofen.ui.resources.desktop_update_banner_ready
import com.brivofen.ui.resources.desktop_update_banner_ready_hint
import com.brivofen.ui.resources.desktop_update_banner_restart
import com.brivofen.ui.resources.desktop_update_banner_update
import com.brivofen.ui.resources.desktop_update_blocked_installer
import com.brivofen.ui.resources.desktop_update_blocked_permission
import com.brivofen.ui.resources.desktop_update_blocked_title
import com.brivofen.ui.resources.desktop_update_blocked_translocated
import com.brivofen.ui.resources.desktop_update_cancel
import com.brivofen.ui.resources.desktop_update_downloading
import com.brivofen.ui.resources.desktop_update_failed_message
import com.brivofen.ui.resources.desktop_update_failed_title
import com.brivofen.ui.resources.desktop_update_ok

import org.jetbrains.compose.resources.stringResource

/**
 * Wires the root desktop composable to the updater owned by [com.brivofen.ui.di.DesktopUiGraph].
 * Renders nothing when the updater is not supported.
 */
@Composable
fun DesktopUpdateDialogHost() {
    // The updater comes from the DI graph rather than a parameter, so DesktopUpdatePrompt can be
    // driven by any state and actions.
    val updater = DesktopUiGraph.updater

    // Returning before the state is collected means an unsupported updater's flow is never
    // subscribed, and no banner box or dialog is composed at all.
    if (!updater.isSupported()) return

    // Collection follows the composition's lifecycle, so state changes are only observed while
    // that lifecycle is active.
    val state by updater.state.collectAsStateWithLifecycle()

    // later maps to dismiss and serves both the banner close icon and the Blocked dialog, while
    // closeFailure maps to clear and is used only by the Failed dialog.
    DesktopUpdatePrompt(
        state = state,
        actions = DesktopUpdateActions(
            update = updater::download,
            cancel = updater::cancelDownload,
            restart = updater::installAndRestart,
            later = updater::dismiss,
            closeFailure = updater::clear,
        ),
    )
}

/**
 * The state-driven prompt: the update banner, plus a modal dialog for the blocked and failed
 * states.
 */
@Composable
fun DesktopUpdatePrompt(
    state: DesktopUpdateState,
    actions: DesktopUpdateActions,
) {
    // Banner at the top edge, animating in on Available/Downloading/Ready and out otherwise.
    UpdateBanner(state = state, actions = actions)

    // Refused installs and failures are shown as modal dialogs.
    if (state is DesktopUpdateState.Blocked) BlockedDialog(state, actions.later)
    else if (state == DesktopUpdateState.Failed) FailedDialog(actions.closeFailure)
}

/**
 * Visibility follows the current state, but content follows the last state that had a banner, so
 * the two can differ during the exit animation.
 */
@Composable
private fun UpdateBanner(
    state: DesktopUpdateState,
    actions: DesktopUpdateActions,
) {
    // Only Available, Downloading and Ready produce a banner. For example, Downloading gives shown
    // = Downloading, while Blocked or Failed give null.
    val shown = when (state) {
        is DesktopUpdateState.Available,
        is DesktopUpdateState.Downloading,
        is DesktopUpdateState.Ready,
        -> state
        else -> null
    }
    // Hold the last shown state so the card keeps its content while it slides out rather than
    // flashing empty (skip the no-op store during composition).
    var displayed: DesktopUpdateState? by remember { mutableStateOf(shown) }
    // displayed is written only when a banner state changes, never to null. On Ready to Blocked,
    // shown becomes null but displayed stays Ready, so the card slides out still showing the Ready
    // text while the Blocked dialog opens.
    if (shown != null && shown != displayed) displayed = shown

    // With reduced motion, both enter and exit become a 100 ms fade with no slide.
    val reduced = LocalReducedMotion.current

    // The box fills the window inside the safe drawing insets and pins the card to the top center;
    // it holds nothing but the animated card.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(horizontal = VpnSpacing.md, vertical = VpnSpacing.md),
        contentAlignment = Alignment.TopCenter,
    ) {
        // The { -it } offset starts or ends the card one full card height above its resting place.
        // It enters over 220 ms and leaves faster, over 160 ms.
        AnimatedVisibility(
            visible = shown != null,
            enter = when {
                reduced -> fadeIn(tween(100, easing = AnimationConstants.Easings.out))
                else ->
                    fadeIn(tween(220, easing = AnimationConstants.Easings.out)) +
                        slideInVertically(tween(220, easing = AnimationConstants.Easings.out)) { -it }
            },
            exit = when {
                reduced -> fadeOut(tween(100, easing = AnimationConstants.Easings.out))
                else ->
                    fadeOut(tween(160, easing = AnimationConstants.Easings.out)) +
                        slideOutVertically(tween(160, easing = AnimationConstants.Easings.out)) { -it }
            },
        ) {
            // displayed is null only when no banner state has appeared since this was first
            // composed, and in that case visible is false anyway.
            displayed?.let { BannerCard(it, actions) }
        }
    }
}

/**
 * Caps the text column so a long title or hint wraps instead of stretching the card.
 */
private val BANNER_TEXT_MAX_WIDTH = 440.dp
/**
 * Fixed width for the download progress bar, independent of the title length.
 */
private val BANNER_PROGRESS_WIDTH = 240.dp
/**
 * Size of the close icon button shown for Available and Ready.
 */
private val BANNER_CLOSE_SIZE = 28.dp

@Composable
private fun BannerCard(state: DesktopUpdateState, actions: DesktopUpdateActions) {
    // The early return covers states without a banner. displayed only ever holds Available,
    // Downloading or Ready, each of which yields content.
    val content = bannerContent(state, actions) ?: return
    // The divider color is read once and used for both the card border and the action button
    // border.
    val divider = vpnColors().divider
    // A polite live region lets screen readers announce the new title when the state moves, for
    // example from Available to Downloading, without interrupting.
    Box(
        modifier = Modifier
            .clip(VpnRadius.unifiedShape)
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, divider, VpnRadius.unifiedShape)
            .padding(start = VpnSpacing.lg, top = VpnSpacing.sm, end = VpnSpacing.sm, bottom = VpnSpacing.sm)
            .semantics { liveRegion = LiveRegionMode.Polite },
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.widthIn(max = BANNER_TEXT_MAX_WIDTH)) {
                Text(
                    content.title,
                    color = MaterialTheme.colorScheme.onSurface,
                    style = MaterialTheme.typography.titleSmall,
                )
                // Only Ready supplies a hint; the other banner states leave it null and show no
                // second line.
                content.hint?.let {
                    Text(
                        it,
                        modifier = Modifier.padding(top = VpnSpacing.xxs),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Only Downloading supplies progress. The indicator draws it as a fraction of its
                // 240 dp width, so 0.5 fills half.
                content.progress?.let {
                    LinearProgressIndicator(
                        progress = { it },
                        modifier = Modifier.padding(top = VpnSpacing.xs).width(BANNER_PROGRESS_WIDTH),
                    )
                }
            }
            // Keeps the action button clear of the text column, however wide that column gets.
            Spacer(Modifier.width(VpnSpacing.lg))
            VpnButton(
                text = content.actionLabel,
                onClick = content.onAction,
                style = VpnButtonStyle.Subdued,
                size = VpnButtonSize.Sm,
                modifier = Modifier.border(1.dp, divider, VpnRadius.unifiedShape),
            )
            // The close icon appears only when onLater is set, which holds for Available and
            // Ready. While downloading, the only control is Cancel.
            content.onLater?.let { onLater ->
                IconButton(
                    onClick = onLater,
                    modifier = Modifier.padding(start = VpnSpacing.xs).size(BANNER_CLOSE_SIZE),
                ) {
                    // The icon reuses the "later" string as its description, so assistive tools
                    // announce the close button as that action.
                    Icon(
                        Icons.Filled.Close,
                        contentDescription = stringResource(Res.string.desktop_update_banner_later),
                        tint = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }
    }
}

/**
 * Composable because stringResource must be read in composition. Each banner state puts its
 * version into the title: Available offers Update and later, Downloading offers Cancel with
 * progress, and Ready offers Restart with a hint and later. Any other state yields null.
 */
@Composable
private fun bannerContent(state: DesktopUpdateState, actions: DesktopUpdateActions): BannerContent? = when (state) {
    is DesktopUpdateState.Available -> BannerContent(
        title = stringResource(Res.string.desktop_update_banner_available, state.version),
        hint = null,
        progress = null,
        actionLabel = stringResource(Res.string.desktop_update_banner_update),
        onAction = actions.update,
        onLater = actions.later,
    )

    is DesktopUpdateState.Downloading -> BannerContent(
        title = stringResource(Res.string.desktop_update_downloading, state.version),
        hint = null,
        progress = state.progress,
        actionLabel = stringResource(Res.string.desktop_update_cancel),
        onAction = actions.cancel,
        onLater = null,
    )

    is DesktopUpdateState.Ready -> BannerContent(
        title = stringResource(Res.string.desktop_update_banner_ready, state.version),
        hint = stringResource(Res.string.desktop_update_banner_ready_hint),
        progress = null,
        actionLabel = stringResource(Res.string.desktop_update_banner_restart),
        onAction = actions.restart,
        onLater = actions.later,
    )

    else -> null
}

/** Shown when an update has failed. */
@Composable
private fun FailedDialog(onClose: () -> Unit) {
    // OK and any dismiss request both call onClose, which the host wires to clear, so every way
    // out of this dialog leaves the Failed state.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose) { Text(stringResource(Res.string.desktop_update_ok)) }
        },
        title = { DialogTitle(stringResource(Res.string.desktop_update_failed_title)) },
        text = { Text(stringResource(Res.string.desktop_update_failed_message)) },
    )
}

/**
 * Explains why the install is refused: a translocated app, a read-only install, or the same
 * installer version.
 */
@Composable
private fun BlockedDialog(state: DesktopUpdateState.Blocked, onClose: () -> Unit) {
    // The when has no else, so it compiles only while it covers every InstallBlocker value; a new
    // value must get a message here. Each message includes the blocked version.
    val message = when (state.reason) {
        DesktopPackaging.InstallBlocker.TRANSLOCATED -> stringResource(Res.string.desktop_update_blocked_translocated, state.version)
        DesktopPackaging.InstallBlocker.NOT_WRITABLE -> stringResource(Res.string.desktop_update_blocked_permission, state.version)
        DesktopPackaging.InstallBlocker.SAME_INSTALLER_VERSION -> stringResource(Res.string.desktop_update_blocked_installer, state.version)
    }
    // onClose here is the later action, so closing the dialog dismisses the blocked update rather
    // than clearing a failure.
    AlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = onClose) { Text(stringResource(Res.string.desktop_update_ok)) }
        },
        title = { DialogTitle(stringResource(Res.string.desktop_update_blocked_title)) },
        text = { Text(message) },
    )
}

/** Dialog title in the headline style, start-aligned. */
@Composable
private fun DialogTitle(text: String) {
    // Alignment is set to Start explicitly so the title stays start-aligned regardless of how the
    // dialog lays out its title slot.
    Text(
        text,
        style = MaterialTheme.typography.headlineSmall,
        textAlign = TextAlign.Start,
    )
}
