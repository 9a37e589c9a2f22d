package com.brivofen.ui.notices

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.StringResource

import com.brivofen.data.workingset.WorkingSetRefresh
import com.brivofen.data.workingset.WorkingSetRepository
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.tvFocusRing
import com.brivofen.ui.designsystem.tvFocusableRow
import com.brivofen.ui.designsystem.tvSafeHorizontal
import com.brivofen.ui.designsystem.tvSafeVertical
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.designsystem.components.VpnCard
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.icons.Cancel01
import com.brivofen.ui.icons.CloudOff
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.InformationCircle
import com.brivofen.ui.icons.Shield01
import com.brivofen.ui.icons.Tick01
import com.brivofen.ui.products.rememberLocalDate
import com.brivofen.ui.products.rememberLocalDateTime
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_reminder_cta
import com.brivofen.ui.resources.billing_reminder_message
import com.brivofen.ui.resources.billing_reminder_title
import com.brivofen.ui.resources.billing_success_notice_message
import com.brivofen.ui.resources.billing_success_notice_message_plain
import com.brivofen.ui.resources.billing_success_notice_title
import com.brivofen.ui.resources.common_dismiss
import com.brivofen.ui.resources.offline_notice_message
import com.brivofen.ui.resources.offline_notice_refresh
import com.brivofen.ui.resources.offline_notice_refresh_failed
import com.brivofen.ui.resources.offline_notice_refresh_stale
import com.brivofen.ui.resources.offline_notice_title
import com.brivofen.ui.resources.trial_ended_cta
import com.brivofen.ui.resources.trial_ended_message
import com.brivofen.ui.resources.trial_ended_title
import com.brivofen.ui.resources.trial_ending_message
import com.brivofen.ui.resources.trial_ending_title

import kotlin.time.Clock
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/** Maximum card width — keeps the corner popup compact; the body wraps inside it. */
internal val NOTICE_MAX_WIDTH = 300.dp

/** Size of the note-type chip that carries the type's icon. */
private val NOTICE_CHIP_SIZE = 32.dp
/**
 * Opacity of the primary-tone fill behind the chip icon.
 */
private const val NOTICE_CHIP_BG_ALPHA = 0.12f
/**
 * Starting scale of the chip pop. A spring with damping 0.55 is underdamped, so the chip
 * overshoots past 1 before settling.
 */
private const val NOTICE_CHIP_POP_FROM = 0.7f

/** Size of the close button. */
private val NOTICE_CLOSE_BUTTON_SIZE = 28.dp

/** How long an auto-dismissing success notice stays before clearing itself. */
private const val SUCCESS_AUTO_DISMISS_MS = 8_000L

/** Whether this notice should clear itself without user action. */
private val InAppNotice.autoDismisses: Boolean
    get() = when (this) {
        is InAppNotice.PaymentSuccess -> true
        is InAppNotice.SubscriptionExpiry, InAppNotice.OfflineAccessExpired,
        is InAppNotice.TrialEnding, is InAppNotice.TrialEnded -> false
    }

/**
 * App-shell host for the in-app notice published by [center]. Shows the current [InAppNotice] as a
 * card, pinned to the centre's anchor when one is reported, otherwise in the [fallbackAlignment]
 * corner of this box. Every notice can be closed by the user; the payment confirmation also clears
 * itself after [SUCCESS_AUTO_DISMISS_MS].
 *
 * @param fallbackAlignment corner used while the centre reports no anchor.
 * @param onExtend the subscription reminder's CTA action; the notice is dismissed first.
 * @param onChoosePlan the trial-ended CTA action; the notice is closed first. No CTA when null.
 */
@Composable
internal fun BoxScope.InAppNoticeHost(
    center: InAppNoticeCenter,
    onExtend: () -> Unit,
    fallbackAlignment: Alignment,
    onChoosePlan: (() -> Unit)? = null,
) {
    // Collection pauses while the lifecycle is below STARTED, and the last value is kept.
    val notice by center.notice.collectAsStateWithLifecycle()
    val graph: UiGraph = LocalUiGraph.current
    // Closing a trial-ended notice is recorded on the app scope, so it outlives the popup.
    val closeByUser: (InAppNotice) -> Unit = remember(graph, center) {
        { closed ->
            if (closed is InAppNotice.TrialEnded) {
                // Runs on the app scope and is not awaited. The dismiss below happens at once, and
                // the record still completes after the popup leaves composition.
                graph.appScope.launch { graph.trialOfferRecorder.closeByUser(closed.trialId) }
            }
            center.dismiss()
        }
    }

    // The success confirmation clears itself; the other notices wait for the user's close.
    val autoDismissTarget = notice?.takeIf { it.autoDismisses }
    // Keyed on the target notice, so a different success notice restarts the 8 s delay. A change
    // to null or to a non-auto-dismissing notice cancels the pending delay. An equal notice
    // published again keeps the running timer.
    LaunchedEffect(autoDismissTarget) {
        if (autoDismissTarget == null) return@LaunchedEffect
        delay(SUCCESS_AUTO_DISMISS_MS)
        // Clears only if the same notice is still current. If the user already closed it, or a
        // different notice took its place, the timer does nothing.
        center.dismissIf { it == autoDismissTarget }
    }

    // What the card draws. AnimatedVisibility keeps running the exit transition after `notice`
    // goes null, so the last non-null notice is latched to keep the card composed through the exit.
    var displayed by remember { mutableStateOf(notice) }
    // When one notice replaces another while the card is showing, the visibility target stays
    // true, so the content swaps in place with no exit or enter animation. Only a change to null
    // keeps the old notice for the exit.
    if (notice != null && notice != displayed) displayed = notice

    val card = @Composable {
        displayed?.let { shown ->
            val onDismiss: () -> Unit = remember(closeByUser, shown) { { closeByUser(shown) } }
            // Uses a plain dismiss, not closeByUser, so no trial close is recorded. This CTA is
            // drawn only for the subscription reminder.
            val onExtendAndDismiss: () -> Unit = remember(center, onExtend) {
                { center.dismiss(); onExtend() }
            }
            // The CTA, like the close button, consumes the note — both exits behave the same.
            val onPlan: (() -> Unit)? = if (onChoosePlan == null) {
                null
            } else {
                // Keyed on the shown notice, so the CTA always closes the notice it was drawn for.
                // The remember sits inside the branch, so it is dropped whenever onChoosePlan
                // becomes null.
                remember(closeByUser, shown, onChoosePlan) {
                    { closeByUser(shown); onChoosePlan() }
                }
            }
            NoticeCard(
                notice = shown,
                onDismiss = onDismiss,
                onExtend = onExtendAndDismiss,
                onChoosePlan = onPlan,
            )
        }
    }

    // Pinned to the reported anchor when there is one; otherwise the fallback corner. Both paths
    // drive enter/exit through a MutableTransitionState.
    val anchor = center.anchor
    if (anchor != null) {
        // Each branch remembers its own transition state, starting hidden. If the anchor appears
        // or goes away while a notice is up, the new presentation animates in from hidden and the
        // old one leaves composition without playing its exit.
        val visibleState = remember { MutableTransitionState(false) }
        // Setting the target during composition is enough. AnimatedVisibility animates from the
        // state's current value toward it.
        visibleState.targetState = notice != null
        AnchoredNotice(anchor = anchor, visibleState = visibleState, content = card)
    } else {
        val visibleState = remember { MutableTransitionState(false) }
        visibleState.targetState = notice != null
        CornerNotice(visibleState = visibleState, alignment = fallbackAlignment, content = card)
    }
}

/**
 * The fixed-corner presentation: the card in the [alignment] corner of this box, inside the
 * safe-drawing and TV-safe insets. It slides in from above unless motion is reduced.
 */
@Composable
private fun BoxScope.CornerNotice(
    visibleState: MutableTransitionState<Boolean>,
    alignment: Alignment,
    content: @Composable () -> Unit,
) {
    val reduced = LocalReducedMotion.current
    // The paddings add up. The card sits the safe-drawing inset, plus the TV-safe margin, plus
    // VpnSpacing.sm away from the aligned edges.
    val shell = Modifier
        .align(alignment)
        .windowInsetsPadding(WindowInsets.safeDrawing)
        .padding(horizontal = tvSafeHorizontal(), vertical = tvSafeVertical())
        .padding(VpnSpacing.sm)
    // With reduced motion both directions are a 100 ms fade with no slide.
    val enter = if (reduced) {
        fadeIn(tween(durationMillis = 100, easing = AnimationConstants.Easings.out))
    } else {
        // The slide offset of -it is the card's full height, so it enters from just above its
        // final position. Enter takes 220 ms and exit a shorter 160 ms.
        fadeIn(tween(durationMillis = 220, easing = AnimationConstants.Easings.out)) +
            slideInVertically(tween(durationMillis = 220, easing = AnimationConstants.Easings.out)) { -it }
    }
    val exit = if (reduced) {
        fadeOut(tween(durationMillis = 100, easing = AnimationConstants.Easings.out))
    } else {
        fadeOut(tween(durationMillis = 160, easing = AnimationConstants.Easings.out)) +
            slideOutVertically(tween(durationMillis = 160, easing = AnimationConstants.Easings.out)) { -it }
    }
    AnimatedVisibility(
        visibleState = visibleState,
        modifier = shell,
        enter = enter,
        exit = exit,
    ) {
        content()
    }
}

@Composable
private fun NoticeCard(
    notice: InAppNotice,
    onDismiss: () -> Unit,
    onExtend: () -> Unit,
    onChoosePlan: (() -> Unit)?,
) {
    // The card grows with its content up to NOTICE_MAX_WIDTH. Longer text wraps rather than
    // widening it.
    VpnCard(
        modifier = Modifier.widthIn(max = NOTICE_MAX_WIDTH),
        containerColor = noticeSurfaceColor(),
        glossy = true,
    ) {
        NoticeHeaderRow(notice = notice, onDismiss = onDismiss)
        Text(
            text = noticeTitle(notice),
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(top = VpnSpacing.sm),
        )
        Text(
            text = noticeBody(notice),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = VpnSpacing.xs),
        )
        // The subscription reminder's CTA; [onExtend] dismisses the note before acting.
        if (notice is InAppNotice.SubscriptionExpiry) {
            VpnButton(
                text = stringResource(Res.string.billing_reminder_cta),
                onClick = onExtend,
                modifier = Modifier.padding(top = VpnSpacing.md),
                size = VpnButtonSize.Sm,
            )
        }
        // The offline notice offers a refresh attempt.
        if (notice is InAppNotice.OfflineAccessExpired) OfflineRefreshAction()
        // The trial-ended CTA closes the note before acting, like the reminder's CTA.
        if (notice is InAppNotice.TrialEnded && onChoosePlan != null) {
            VpnButton(
                text = stringResource(Res.string.trial_ended_cta),
                onClick = onChoosePlan,
                modifier = Modifier.padding(top = VpnSpacing.md),
                style = VpnButtonStyle.Secondary,
                size = VpnButtonSize.Sm,
            )
        }
    }
}

/**
 * The offline notice's refresh button. A press clears the previous outcome line and shows the
 * button as loading while the refresh runs on the app scope; the outcome message, if any, is shown
 * below the button.
 */
@Composable
private fun OfflineRefreshAction() {
    val graph = LocalUiGraph.current
    val repository = graph.workingSetRepository
    val scope = graph.appScope
    var refreshing by remember { mutableStateOf(false) }
    var outcomeMessage by remember { mutableStateOf<StringResource?>(null) }
    VpnButton(
        text = stringResource(Res.string.offline_notice_refresh),
        onClick = {
            outcomeMessage = null
            refreshing = true
            scope.launch {
                // The outcome is written only after the refresh returns. The button shows loading
                // for the whole call.
                outcomeMessage = refreshOfflineAccess(repository)
                refreshing = false
            }
        },
        modifier = Modifier.padding(top = VpnSpacing.md).tvFocusRing(VpnRadius.unifiedShape),
        size = VpnButtonSize.Sm,
        loading = refreshing,
    )
    outcomeMessage?.let { message ->
        Text(
            text = stringResource(message),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = VpnSpacing.xs),
        )
    }
}

/**
 * Runs one user-initiated refresh and maps the outcome to the message shown under the button:
 * [Res.string.offline_notice_refresh_failed] when the refresh failed or was skipped,
 * [Res.string.offline_notice_refresh_stale] when the shown ticket still reads expired afterwards,
 * and no message otherwise.
 */
private suspend fun refreshOfflineAccess(repository: WorkingSetRepository): StringResource? {
    val outcome = repository.refresh(true)
    // A skipped refresh is reported to the user the same way as a failed one.
    if (outcome == WorkingSetRefresh.Failed || outcome == WorkingSetRefresh.Skipped) {
        return Res.string.offline_notice_refresh_failed
    }
    val shownTicket = repository.state.value.ticket
    // A missing ticket counts as not expired, so no message is shown. Expiry is checked against
    // the current wall-clock time in epoch seconds.
    val stillExpired = shownTicket?.isExpiredAt(Clock.System.now().epochSeconds) ?: false
    return if (stillExpired) Res.string.offline_notice_refresh_stale else null
}

/**
 * The note's header: the note-type chip leading its line and the close button trailing.
 * Center-aligned so the close button sits level with the chip.
 */
@Composable
private fun NoticeHeaderRow(notice: InAppNotice, onDismiss: () -> Unit) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        NoticeTypeChip(notice)
        Spacer(Modifier.weight(1f))
        IconButton(
            onClick = onDismiss,
            modifier = Modifier
                .size(NOTICE_CLOSE_BUTTON_SIZE)
                .tvFocusableRow(CircleShape),
        ) {
            Icon(
                imageVector = HugeIcons.Cancel01,
                contentDescription = stringResource(Res.string.common_dismiss),
                modifier = Modifier.size(VpnIconSize.sm - 4.dp),
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

/**
 * Note-type chip: a badge tinted in the primary tone carrying the type's icon — a tick on the
 * payment confirmation, a shield on the subscription reminder — so the kind reads at a glance.
 * The payment confirmation pops in unless motion is reduced.
 */
@Composable
private fun NoticeTypeChip(notice: InAppNotice) {
    val reduced = LocalReducedMotion.current
    // Only the payment confirmation pops; other notices appear steady.
    val purchaseConfirmed = notice is InAppNotice.PaymentSuccess
    val celebrate = purchaseConfirmed && !reduced
    val pop = remember { Animatable(1f) }
    // Keyed on the notice as well as the flag, so each new payment confirmation replays the pop.
    // The else branch snaps back to full size, so a pop cut short by reduced motion or a notice
    // change never leaves the chip shrunk.
    LaunchedEffect(notice, celebrate) {
        if (celebrate) {
            pop.snapTo(NOTICE_CHIP_POP_FROM)
            pop.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 300f))
        } else {
            pop.snapTo(1f)
        }
    }
    // The scale is read inside the graphicsLayer block, so pop frames redo only the layer, not
    // this composable.
    Box(
        modifier = Modifier
            .size(NOTICE_CHIP_SIZE)
            .graphicsLayer { scaleX = pop.value; scaleY = pop.value }
            .background(
                color = MaterialTheme.colorScheme.primary.copy(alpha = NOTICE_CHIP_BG_ALPHA),
                shape = VpnRadius.calloutShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = when (notice) {
                is InAppNotice.PaymentSuccess -> HugeIcons.Tick01
                is InAppNotice.SubscriptionExpiry -> HugeIcons.Shield01
                // OfflineAccessExpired is matched by equality, not a type check, because it is a
                // single object.
                InAppNotice.OfflineAccessExpired -> HugeIcons.CloudOff
                is InAppNotice.TrialEnding -> HugeIcons.Shield01
                is InAppNotice.TrialEnded -> HugeIcons.InformationCircle
            },
            contentDescription = null,
            modifier = Modifier.size(VpnIconSize.sm),
            tint = MaterialTheme.colorScheme.onPrimaryContainer,
        )
    }
}

/** Container colour of the notice card. */
@Composable
internal fun noticeSurfaceColor(): Color = MaterialTheme.colorScheme.surfaceVariant

/**
 * The when has no else branch, so a new notice kind will not compile until it gets a title here.
 * The same holds for the body and the chip icon.
 */
@Composable
private fun noticeTitle(notice: InAppNotice): String = when (notice) {
    is InAppNotice.PaymentSuccess -> stringResource(Res.string.billing_success_notice_title)
    is InAppNotice.SubscriptionExpiry -> stringResource(Res.string.billing_reminder_title)
    InAppNotice.OfflineAccessExpired -> stringResource(Res.string.offline_notice_title)
    is InAppNotice.TrialEnding -> stringResource(Res.string.trial_ending_title)
    is InAppNotice.TrialEnded -> stringResource(Res.string.trial_ended_title)
}

/**
 * The plural form uses daysRemaining both to pick the form and as the number shown in the text.
 */
@Composable
private fun noticeBody(notice: InAppNotice): String = when (notice) {
    is InAppNotice.PaymentSuccess -> notice.activeUntilEpochSeconds
        ?.let {
            stringResource(
                Res.string.billing_success_notice_message,
                rememberLocalDate(it),
            )
        }
        ?: stringResource(Res.string.billing_success_notice_message_plain)
    is InAppNotice.SubscriptionExpiry ->
        pluralStringResource(Res.plurals.billing_reminder_message, notice.daysRemaining, notice.daysRemaining)
    InAppNotice.OfflineAccessExpired -> stringResource(Res.string.offline_notice_message)
    is InAppNotice.TrialEnding -> stringResource(
        Res.string.trial_ending_message,
        rememberLocalDateTime(notice.endsAtEpochSeconds),
    )
    is InAppNotice.TrialEnded -> stringResource(Res.string.trial_ended_message)
}
