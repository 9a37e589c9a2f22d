package com.brivofen.ui.referral

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.text.input.rememberTextFieldState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.referral.ReferralClaimSource
import com.brivofen.data.referral.ReferralCode
import com.brivofen.data.referral.ReferralProgram
import com.brivofen.ui.designsystem.rememberClipboardCopier
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.referral.intro.ReferralIntroDialog
import com.brivofen.ui.referral.intro.ReferralIntroNumbers
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.referral_copy_invitation
import com.brivofen.ui.resources.referral_intro_finish
import java.util.concurrent.CancellationException
import org.jetbrains.compose.resources.stringResource

/** Saves a [ReferralClaimStart] as its prefilled code, with an empty string standing for none. */
val ReferralClaimStartSaver: Saver<ReferralClaimStart?, String> = Saver(
    save = { start -> start?.let { it.prefilledCode ?: "" } },
    restore = { saved -> ReferralClaimStart(saved.ifEmpty { null }) },
)

/** True when the viewer may be offered the intro: the program invites, and their referrer-side rewards are not paused. */
val ReferralProgram.Enabled.introAvailable: Boolean
    get() = canInvite && !referrerRewardsPaused

/**
 * The referral screen.
 *
 * TV builds render [ReferralTvScreen]; all other builds render the shared screen content with its
 * dialogs. Sharing goes through [ReferralHostSlots.shareText] when the host supplies it, and falls
 * back to copying the invitation otherwise.
 */
@Composable
fun ReferralOverlay(
    slots: ReferralHostSlots,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val viewModel = rememberReferralViewModel()
    RefreshOnOpenEffect(viewModel)
    if (slots.isTv) {
        val state by viewModel.state.collectAsStateWithLifecycle()
        // TV marks the intro as seen directly and uses no overlay state.
        ReferralTvScreen(state = state, onBack = onBack, onSeen = viewModel::markIntroSeen, modifier = modifier)
    } else {
        // Dialog choice and the intro-offered flag survive rotation and process restore.
        val overlay = rememberSaveable(saver = ReferralOverlayState.Saver) {
            ReferralOverlayState(ReferralDialog.NONE, false)
        }
        Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
            ReferralHandheld(viewModel, overlay, slots, onBack)
        }
    }
}

/**
 * The claim dialog as a standalone screen, opened with an optional prefilled code. Dismissal
 * calls [onClose].
 */
@Composable
fun ReferralClaimForm(
    start: ReferralClaimStart,
    onClose: () -> Unit,
    onOpenPaywall: (() -> Unit)?,
) {
    val viewModel = rememberReferralViewModel()
    val state by viewModel.state.collectAsStateWithLifecycle()
    // A new start resets the claim once; a restored screen keeps the claim already in progress.
    var ready by rememberSaveable(start) { mutableStateOf(false) }
    LaunchedEffect(start) {
        if (!ready) {
            viewModel.resetClaim()
            ready = true
        }
    }
    // The dialog is not composed until the claim has been reset, so a previous claim result is
    // never shown for the new start.
    if (ready) {
        ClaimDialogHost(
            viewModel = viewModel,
            prefilled = start.prefilledCode?.let(ReferralCode::normalize),
            program = (state.program as? ReferralProgram.Enabled)?.takeIf { state.eligible },
            onOpenPaywall = onOpenPaywall,
            onClose = onClose,
        )
    }
}

/**
 * The web link for [canonical], mirrored through
 * [com.brivofen.data.network.proxy.ApiEndpointResolver]. `null` while loading, when there is no
 * link, or when mirroring fails.
 */
@Composable
private fun rememberMirroredWebLink(canonical: String?): String? {
    val resolver = LocalUiGraph.current.apiEndpointResolver
    return produceState<String?>(null, canonical, resolver) {
        value = canonical?.let { link ->
            runCatching { resolver.mirrorWebLink(link) }.getOrElse {
                // runCatching also catches cancellation, so it is rethrown to let the producer
                // stop when the link, resolver or composition changes; any other failure becomes
                // null.
                if (it is CancellationException) throw it
                null
            }
        }
    }.value
}

/** Fully refreshes on the first open; a restored screen only refreshes stale data. */
@Composable
private fun RefreshOnOpenEffect(viewModel: ReferralViewModel) {
    var refreshed by rememberSaveable { mutableStateOf(false) }
    LaunchedEffect(viewModel) {
        // The flag is saved before refreshing, so a restore after the first open only refreshes
        // stale data.
        if (refreshed) viewModel.refreshIfStale() else { refreshed = true; viewModel.refresh() }
    }
}

@Composable
private fun ReferralHandheld(
    viewModel: ReferralViewModel,
    overlay: ReferralOverlayState,
    slots: ReferralHostSlots,
    onBack: () -> Unit,
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val program = state.program as? ReferralProgram.Enabled

    // Separate copiers keep the copied flag of the code, the link and the invitation independent.
    val codeCopy = rememberClipboardCopier()
    val linkCopy = rememberClipboardCopier()
    val shareCopy = rememberClipboardCopier()

    val share = slots.shareText
    // Mirrored web link for the share message and the copy-link action; `null` while loading or
    // unresolvable.
    val mirroredWeb = rememberMirroredWebLink(program?.links?.web)
    // The message depends on whether the host shares natively or the text is copied.
    val shareMessage = program?.let { rememberReferralShareMessage(it, viaShareSheet = share != null, mirroredWeb) }
    // Does nothing until a share message exists, that is, while there is no enabled program.
    val onShare: () -> Unit = {
        shareMessage?.let { message ->
            if (share != null) share(message) else shareCopy.copy(message)
        }
    }

    ReferralScreenContent(
        model = ReferralScreenModel(
            state = state,
            canShare = share != null,
            copied = ReferralCopiedState(
                code = codeCopy.copied,
                link = linkCopy.copied,
                invitation = shareCopy.copied,
            ),
        ),
        actions = ReferralScreenActions(
            onBack = onBack,
            onRetry = viewModel::refresh,
            invite = ReferralInviteActions(
                onCopyCode = { program?.codeDisplay?.let(codeCopy::copy) },
                onShare = onShare,
                onShowQr = { overlay.dialog = ReferralDialog.QR },
                onCopyLink = { mirroredWeb?.let(linkCopy::copy) },
            ),
            onEnterCode = { viewModel.resetClaim(); overlay.dialog = ReferralDialog.CLAIM },
            onHowItWorks = { overlay.dialog = ReferralDialog.INTRO },
            onRules = { overlay.dialog = ReferralDialog.RULES },
        ),
    )

    ReferralDialogHost(viewModel, overlay, program, slots, onShare)
}

/** Opens at most one dialog and keeps it alive across rotation; the claim state lives in the VM. */
@Composable
private fun ReferralDialogHost(
    viewModel: ReferralViewModel,
    overlay: ReferralOverlayState,
    program: ReferralProgram.Enabled?,
    slots: ReferralHostSlots,
    onInvite: () -> Unit,
) {
    when (overlay.dialog) {
        ReferralDialog.CLAIM -> ClaimDialogHost(
            viewModel = viewModel,
            prefilled = null,
            program = program,
            onOpenPaywall = slots.onOpenPaywall,
            onClose = { overlay.close() },
        )
        ReferralDialog.QR -> {
            val links = program?.links
            val code = program?.codeDisplay
            // The QR code carries the mirrored web link.
            val mirroredWeb = rememberMirroredWebLink(links?.web)
            // Needs both links and a code, but the mirrored link may still be null here while
            // loading or after mirroring fails.
            if (links != null && code != null) ReferralQrDialog(mirroredWeb, code) { overlay.close() }
        }
        // Without a program the rules receive a year cap of 0.
        ReferralDialog.RULES -> ReferralRulesDialog(program?.stats?.yearCap ?: 0) { overlay.close() }
        // INTRO: shown on demand, and also once, automatically, to a viewer who has never seen it.
        ReferralDialog.INTRO, ReferralDialog.NONE ->
            IntroHost(viewModel, overlay, program, canShare = slots.shareText != null, onInvite = onInvite)
    }
}

@Composable
private fun ClaimDialogHost(
    viewModel: ReferralViewModel,
    prefilled: String?,
    program: ReferralProgram.Enabled?,
    onOpenPaywall: (() -> Unit)?,
    onClose: () -> Unit,
) {
    val claim by viewModel.claim.collectAsStateWithLifecycle()
    val applyHeld by viewModel.applyHeld.collectAsStateWithLifecycle()
    // Keyed on the prefilled code so a new code resets the input field.
    key(prefilled) {
        val input = rememberTextFieldState(prefilled.orEmpty())
        val success = claim as? ReferralClaimUiState.Success
        ReferralClaimDialog(
            input = input,
            model = ReferralClaimDialogModel(
                state = claim,
                promisesBonus = success != null &&
                    (success.newlyAttributed || program?.invited?.bonusAvailable == true),
                canChoosePlan = onOpenPaywall != null,
                applyHeld = applyHeld,
                fromLink = prefilled != null,
                friendBonusDays = program?.maxRefereeDays,
            ),
            actions = ReferralClaimDialogActions(
                onApply = {
                    val entered = input.text.toString()
                    val source = if (prefilled != null && ReferralCode.extract(entered) == prefilled) {
                        ReferralClaimSource.APP_LINK
                    } else {
                        ReferralClaimSource.MANUAL
                    }
                    viewModel.applyCode(entered, source)
                },
                onEdited = viewModel::onClaimInputEdited,
                onDismiss = onClose,
                onChoosePlan = { onClose(); onOpenPaywall?.invoke() },
            ),
        )
    }
}

@Composable
private fun IntroHost(
    viewModel: ReferralViewModel,
    overlay: ReferralOverlayState,
    program: ReferralProgram.Enabled?,
    canShare: Boolean,
    onInvite: () -> Unit,
) {
    val introSeen by viewModel.introSeen.collectAsStateWithLifecycle()
    // Only offered while the viewer can invite and their referrer-side rewards are not paused.
    val enabled = program?.takeIf { it.introAvailable } ?: return
    val manuallyOpened = overlay.dialog == ReferralDialog.INTRO
    // Shown when asked for, or automatically if it was neither offered here nor seen before.
    val shouldShow = manuallyOpened || (!overlay.introOffered && !introSeen)
    if (!shouldShow) return
    // introOffered is set before the dialog closes, so once the dialog returns to NONE the
    // automatic path cannot reopen it, whenever introSeen updates.
    val close = {
        // Closing marks the intro as offered for this overlay and as seen for the viewer.
        overlay.introOffered = true
        overlay.close()
        viewModel.markIntroSeen()
    }
    ReferralIntroDialog(
        numbers = ReferralIntroNumbers(
            codeDisplay = enabled.codeDisplay,
            friendDays = enabled.maxRefereeDays,
            yourDays = enabled.maxReferrerDays,
            yearCap = enabled.stats.yearCap.takeIf { it > 0 },
            notifies = LocalUiGraph.current.push != null,
        ),
        onFinish = { close(); onInvite() },
        onDismiss = close,
        finishLabel = stringResource(
            if (canShare) Res.string.referral_intro_finish
            else Res.string.referral_copy_invitation,
        ),
    )
}
