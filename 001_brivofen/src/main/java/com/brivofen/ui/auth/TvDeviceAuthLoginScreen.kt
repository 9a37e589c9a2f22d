/*
 * Shows the TV device-login flow: it collects the view model's phase and crossfades to one panel
 * per phase. The legal-documents overlay is opened and closed through a local `legalOpen` flag,
 * which drives the Back handler, hides the bottom entries and withholds retry while the overlay is
 * up. Focus goes back to the legal entry through a shared `FocusRequester`.
 */
package com.brivofen.ui.auth

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.TvSafeArea
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.tv_login_minting
import org.jetbrains.compose.resources.stringResource

internal const val SECONDS_PER_MINUTE = 60L
internal const val CARD_TINT_ALPHA = 0.12f
/**
 * The exit fade runs for this many milliseconds, while the enter fade keeps its default timing.
 */
private const val PHASE_EXIT_FADE_MS = 200
internal const val SUCCESS_HERO_INITIAL_SCALE = 0.9f
internal val SUCCESS_HERO_SIZE = 96.dp
private val QR_SIZE = 280.dp
private val ERROR_PANEL_MAX_WIDTH = 480.dp
private val SPINNER_SIZE = 18.dp
private val SPINNER_STROKE = 2.dp
private val LEGAL_QR_SIZE = 200.dp
private val LEGAL_URL_MAX_WIDTH = 280.dp
internal const val LEGAL_URL_MIN_LINES = 2
internal const val CLOSE_FOCUS_ATTEMPTS = 10

@Composable
fun TvDeviceAuthLoginScreen(modifier: Modifier = Modifier) {
    val viewModel = rememberTvDeviceAuthViewModel()
    val phase by viewModel.phase.collectAsStateWithLifecycle()
    val reduced = LocalReducedMotion.current
    // Overlay visibility lives only in this composition, not in the view model, so it is not part
    // of `phase`.
    var legalOpen by remember { mutableStateOf(false) }
    // Back is intercepted only while the overlay is open; otherwise it passes to outer handlers.
    BackHandler(enabled = legalOpen) { legalOpen = false }
    val legalEntryFocus = remember { FocusRequester() }
    // The same requester is given to the legal entry below, so restoring focus targets that exact
    // entry.
    RestoreFocusOnLegalClose(legalOpen, legalEntryFocus)

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(vpnColors().background)
            // Keep content inside the TV safe area, but never closer than the regular spacing.
            .padding(
                horizontal = maxOf(VpnSpacing.Xl, TvSafeArea.Horizontal),
                vertical = maxOf(VpnSpacing.Xl, TvSafeArea.Vertical),
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Keying content by phase class means only a change of phase type animates. For example, a
        // new `AwaitingApproval` value replacing an older `AwaitingApproval` recomposes in place
        // without a fade.
        AnimatedContent(
            targetState = phase,
            transitionSpec = {
                if (reduced) {
                    // With reduced motion, panels swap instantly.
                    EnterTransition.None togetherWith ExitTransition.None
                } else {
                    // The new panel fades in while the old one fades out over 200 ms.
                    fadeIn() togetherWith fadeOut(tween(PHASE_EXIT_FADE_MS))
                }
            },
            contentAlignment = Alignment.Center,
            label = "tvLoginPhase",
            contentKey = { it::class },
        ) { target ->
            TvLoginPhaseContent(
                phase = target,
                viewModel = viewModel,
                legalOpen = legalOpen,
            )
        }
        // The bottom entries are dropped after success and while the overlay is open, so nothing
        // beneath the overlay can take focus.
        if (phase !is TvLoginPhase.Success && !legalOpen) {
            SecondaryEntries(
                onLegalDocuments = { legalOpen = true },
                legalFocusRequester = legalEntryFocus,
                modifier = Modifier.align(Alignment.BottomCenter),
            )
        }
        // The overlay is declared last in the `Box`, so it draws above the phase panel.
        if (legalOpen) {
            TvLegalDocumentsOverlay(onClose = { legalOpen = false })
        }
    }
}

// One panel per phase. While the legal overlay is open the retry button is withheld, so focus
// cannot land on it beneath the overlay.
@Composable
private fun TvLoginPhaseContent(
    phase: TvLoginPhase,
    viewModel: TvDeviceAuthViewModel,
    legalOpen: Boolean,
) {
    // In the `MintFailed` branch, `takeIf` makes `onRetry` null while the overlay is open, which
    // withholds the retry button.
    when (phase) {
        TvLoginPhase.Minting -> StatusPanel(stringResource(Res.string.tv_login_minting))
        is TvLoginPhase.AwaitingApproval -> AwaitingApprovalContent(phase)
        TvLoginPhase.Denied -> DeniedPanel()
        is TvLoginPhase.MintFailed -> MintFailedPanel(phase, onRetry = viewModel::retry.takeIf { !legalOpen })
        is TvLoginPhase.Success -> SuccessPanel(phase)
    }
}
