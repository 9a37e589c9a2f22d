/*
 * Renders the single notice held by an InAppNoticeCenter as an animated card, placed beside the
 * center's anchor when it has one and otherwise pinned to a fallback alignment in the parent Box.
 * InAppNoticeHost collects the center's notice, keeps the last non-null value so the card can
 * still draw while it animates out, and drives a MutableTransitionState whose target follows
 * whether a notice is present. NoticeCard builds the chip icon, title, body and at most one action
 * from the notice's type. The when expressions here have no else branch, so the compiler makes
 * each one cover every InAppNotice subtype. Notices are dismissed through the center, by the close
 * button, by a primary action, or by an eight-second timer for payment success.
 */
package com.brivofen.ui.notices

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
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
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.cancelCircle
import com.brivofen.ui.icons.cloudOff
import com.brivofen.ui.icons.informationCircle
import com.brivofen.ui.icons.refresh
import com.brivofen.ui.icons.shield01
import com.brivofen.ui.icons.tick01
import com.brivofen.ui.products.rememberLocalDate
import com.brivofen.ui.products.rememberLocalDateTime
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_reminder_cta
import com.brivofen.ui.resources.billing_reminder_message
import com.brivofen.ui.resources.billing_reminder_title
import com.brivofen.ui.resources.billing_success_notice_message
import com.brivofen.ui.resources.billing_success_notice_message_plain
import com.brivofen.ui.resources.billing_success_notice_title
import com.brivofen.ui.resources.billing_success_notice_title_store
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
import com.brivofen.ui.resources.web_checkout_activated_message
import com.brivofen.ui.resources.web_checkout_activated_title
import com.brivofen.ui.resources.web_checkout_checking
import com.brivofen.ui.resources.web_topup_added
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlin.time.Clock
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Upper bound on the card's width; it is internal, so code elsewhere in the module can size to
 * match the card.
 */
internal val NOTICE_MAX_WIDTH = 300.dp

private val NOTICE_CHIP_SIZE = 32.dp
/**
 * Alpha applied to the primary color behind the type icon, giving a faint tint rather than a solid
 * fill.
 */
private const val NOTICE_CHIP_BG_ALPHA = 0.12f

/**
 * The success chip snaps to 70% of its size and then springs back to full size.
 */
private const val NOTICE_CHIP_POP_FROM = 0.7f

private val NOTICE_CLOSE_BUTTON_SIZE = 28.dp

/**
 * 8,000 ms, or eight seconds, counted from the moment an auto-dismissing notice becomes current.
 */
private const val SUCCESS_AUTO_DISMISS_MS = 8_000L

/**
 * Only PaymentSuccess times out. Every other notice stays until the user closes it or another path
 * clears the center.
 */
private val InAppNotice.autoDismisses: Boolean
    get() = when (this) {
        is InAppNotice.PaymentSuccess -> true
        InAppNotice.PaymentChecking -> false
        is InAppNotice.SubscriptionExpiry -> false
        InAppNotice.OfflineAccessExpired -> false
        is InAppNotice.TrialEnding -> false
        is InAppNotice.TrialEnded -> false
    }

/**
 * The one, reusable in-app notice host. Any screen that wants the standard notices drops this in once; the
 * [center] decides *what* shows, this only renders it and wires the primary CTA to [onExtend].
 *
 * The card sits at [fallbackAlignment] unless the [center] has an anchor, in which case it is placed beside
 * that anchor instead.
 */
@Composable
fun BoxScope.InAppNoticeHost(
    center: InAppNoticeCenter,
    onExtend: () -> Unit,
    fallbackAlignment: Alignment,
    onChoosePlan: (() -> Unit)? = null,
) {
    // The graph supplies the app-wide coroutine scope and the working-set repository used below.
    val graph = LocalUiGraph.current
    // The notice is null when nothing should show. Collection pauses while the lifecycle is below
    // its active state.
    val notice by center.notice.collectAsStateWithLifecycle()

    /** The X fully dismisses; for an ended trial it also launches follow-up work on the app scope. */
    val closeByUser: (InAppNotice) -> Unit = remember(graph, center) {
        { closed ->
            if (closed is InAppNotice.TrialEnded) {
                // The follow-up work is launched on the app scope, not a composition scope, so it
                // keeps running after the card leaves composition.
                graph.appScope.launch { dismissTrialEndedNotice(graph, closed) }
            }
            // The center is cleared at once for every notice type; it does not wait for the
            // launched work.
            center.dismiss()
        }
    }

    // This is the effect key. It is non-null only for an auto-dismissing notice, so other notices
    // start no timer, and a change of notice cancels the running delay by restarting the effect.
    val dismissible = notice?.takeIf { it.autoDismisses }
    LaunchedEffect(dismissible) {
        if (dismissible != null) {
            delay(SUCCESS_AUTO_DISMISS_MS)
            // The predicate matches only the notice the timer was started for. A different notice
            // that became current after the delay began is left in place.
            center.dismissIf { it == dismissible }
        }
    }

    // Remember the last notice so its content keeps composing while AnimatedVisibility runs the exit animation —
    // otherwise clearing the state first would unmount the card instantly and skip the exit motion.
    var displayed by remember { mutableStateOf(notice) }
    // Only non-null values are copied. When a PaymentSuccess is cleared, displayed still holds it,
    // so the card keeps showing the payment text while the target flips to false and the exit
    // animation plays.
    if (notice != null) displayed = notice

    // The card reads displayed, not notice. The extend action clears the center directly, skipping
    // closeByUser's trial follow-up. Choose-plan goes through closeByUser, so an ended trial's
    // follow-up is launched before the caller's callback runs.
    val card: @Composable () -> Unit = {
        displayed?.let { current ->
            NoticeCard(
                notice = current,
                onDismiss = { closeByUser(current) },
                onExtend = {
                    center.dismiss()
                    onExtend()
                },
                onChoosePlan = onChoosePlan?.let { choose -> { closeByUser(current); choose() } },
            )
        }
    }
    // The anchor decides placement: anchored beside it, or aligned in the corner of this Box.
    val anchor = center.anchor
    if (anchor != null) {
        // The state starts false, so setting the target to true runs the enter animation instead
        // of showing the card already visible.
        val visibleState = remember { MutableTransitionState(false) }
        // The target is reassigned on every recomposition. A null notice sets it to false and
        // starts the exit while displayed keeps the content.
        visibleState.targetState = notice != null
        AnchoredNotice(
            anchor = anchor,
            visibleState = visibleState,
            content = card,
        )
    } else {
        // This remember sits in a different branch from the anchored one. Switching placement
        // therefore starts a fresh state at false, and the card animates in again at its new
        // position.
        val visibleState = remember { MutableTransitionState(false) }
        visibleState.targetState = notice != null
        CornerNotice(visibleState, fallbackAlignment, card)
    }
}

/**
 * Places the card at the given alignment, inset past the safe-drawing area and padding, and
 * animates it with the visible state owned by the host.
 */
@Composable
private fun BoxScope.CornerNotice(
    visibleState: MutableTransitionState<Boolean>,
    alignment: Alignment,
    content: @Composable () -> Unit,
) {
    val reducedMotion = LocalReducedMotion.current
    val boxModifier = Modifier
        .align(alignment)
        // Keep the notice clear of the screen edge and away from the system bars.
        .windowInsetsPadding(WindowInsets.safeDrawing)
        .padding(horizontal = tvSafeHorizontal(), vertical = tvSafeVertical())
        .padding(VpnSpacing.sm)
    val enter: EnterTransition
    val exit: ExitTransition
    // Reduced motion swaps the slide for a short fade. Both transitions share the same easing.
    if (reducedMotion) {
        enter = fadeIn(tween(durationMillis = 100, easing = AnimationConstants.Easings.Out))
        exit = fadeOut(tween(durationMillis = 100, easing = AnimationConstants.Easings.Out))
    } else {
        // Entry takes 220 ms and exit 160 ms, so the card leaves a little faster than it arrives.
        // The offset lambda uses the card's full height.
        enter = fadeIn(tween(durationMillis = 220, easing = AnimationConstants.Easings.Out)) +
            slideInVertically(tween(durationMillis = 220, easing = AnimationConstants.Easings.Out)) { -it }
        exit = fadeOut(tween(durationMillis = 160, easing = AnimationConstants.Easings.Out)) +
            slideOutVertically(tween(durationMillis = 160, easing = AnimationConstants.Easings.Out)) { -it }
    }
    // Slides in from and out to above its place; reduced motion only fades.
    AnimatedVisibility(
        visibleState = visibleState,
        modifier = boxModifier,
        enter = enter,
        exit = exit,
    ) { content() }
}

/**
 * Lays out header, title, optional body and at most one action. Which action appears depends only
 * on the notice's type, and for ended trials also on whether a choose-plan callback was supplied.
 */
@Composable
private fun NoticeCard(
    notice: InAppNotice,
    onDismiss: () -> Unit,
    onExtend: () -> Unit,
    onChoosePlan: (() -> Unit)?,
) {
    // The width is capped, but the card can still shrink to fit short content.
    VpnCard(
        modifier = Modifier.widthIn(max = NOTICE_MAX_WIDTH),
        color = noticeSurfaceColor(),
    ) {
        NoticeHeaderRow(notice = notice, onDismiss = onDismiss)

        Text(
            text = noticeTitle(notice),
            modifier = Modifier.padding(top = VpnSpacing.sm),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // A null body adds neither text nor its top padding, so title-only notices stay compact.
        noticeBody(notice)?.let { body ->
            Text(
                text = body,
                modifier = Modifier.padding(top = VpnSpacing.xs),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

        // onExtend here is the host's wrapper, which clears the center before calling the caller's
        // extend callback.
        if (notice is InAppNotice.SubscriptionExpiry) {
            VpnButton(
                text = stringResource(Res.string.billing_reminder_cta),
                onClick = onExtend,
                modifier = Modifier
                    .padding(top = VpnSpacing.md)
                    .tvFocusRing(VpnRadius.unifiedShape),
                size = VpnButtonSize.Sm,
            )
        }

        // The refresh action keeps its own loading and outcome state, which lives only while this
        // card stays composed.
        if (notice is InAppNotice.OfflineAccessExpired) {
            OfflineRefreshAction()
        }

        // Without an onChoosePlan callback, an ended trial shows only the close button.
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
 * Offers a forced refresh for expired offline access and shows the outcome as a line of text under
 * the button.
 */
@Composable
private fun OfflineRefreshAction() {
    val graph = LocalUiGraph.current
    val workingSetRepository = graph.workingSetRepository
    val appScope = graph.appScope
    // Drives the button's loading indicator from the tap until the refresh returns.
    var refreshing by remember { mutableStateOf(false) }
    // Null hides the outcome line. This covers both before the first tap and a refresh that fixed
    // the problem.
    var outcomeMessage by remember { mutableStateOf<StringResource?>(null) }

    // Each tap clears the previous outcome and shows loading before launching, so stale text never
    // sits next to a running refresh.
    VpnButton(
        text = stringResource(Res.string.offline_notice_refresh),
        onClick = {
            outcomeMessage = null
            refreshing = true
            appScope.launch {
                // The refresh runs on the app scope, and its result is written back into this
                // composable's state when it finishes.
                outcomeMessage = refreshOfflineAccess(workingSetRepository)
                refreshing = false
            }
        },
        modifier = Modifier
            .padding(top = VpnSpacing.md)
            .tvFocusRing(VpnRadius.unifiedShape),
        size = VpnButtonSize.Sm,
        loading = refreshing,
    )
    outcomeMessage?.let {
        Text(
            text = stringResource(it),
            modifier = Modifier.padding(top = VpnSpacing.xs),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Forces a working-set refresh and returns the message to show: the failure text when the refresh failed or was
 * skipped, the stale text when the ticket is still expired afterwards, otherwise null.
 */
internal suspend fun refreshOfflineAccess(workingSetRepository: WorkingSetRepository): StringResource? =
    when (workingSetRepository.refresh(force = true)) {
        // A failed refresh and a skipped refresh both show the same failure text.
        WorkingSetRefresh.Failed,
        WorkingSetRefresh.Skipped,
        -> Res.string.offline_notice_refresh_failed
        else -> {
            // The check uses the state after the refresh. A missing ticket counts as not expired,
            // so the result is null and no message shows.
            val stillExpired = workingSetRepository.state.value.ticket
                ?.isExpiredAt(Clock.System.now().epochSeconds) ?: false
            // A successful refresh that still leaves the ticket reporting expiry at the current
            // epoch second shows the stale text.
            if (stillExpired) Res.string.offline_notice_refresh_stale else null
        }
    }

/** Type chip at the start, dismiss X pushed to the end by a weighted spacer. */
@Composable
private fun NoticeHeaderRow(
    notice: InAppNotice,
    onDismiss: () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NoticeTypeChip(notice)
        Spacer(Modifier.weight(1f))
        // The close button is 28 dp, with a smaller icon centered inside it.
        IconButton(
            onClick = onDismiss,
            modifier = Modifier
                .size(NOTICE_CLOSE_BUTTON_SIZE)
                .tvFocusableRow(shape = CircleShape),
        ) {
            Icon(
                imageVector = HugeIcons.cancelCircle,
                contentDescription = null,
                modifier = Modifier.size(VpnIconSize.xs),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

@Composable
private fun NoticeTypeChip(notice: InAppNotice) {
    val reducedMotion = LocalReducedMotion.current
    val isSuccess = notice is InAppNotice.PaymentSuccess
    // The pop plays only for payment success, and never under reduced motion.
    val playPop = isSuccess && !reducedMotion
    // The scale is remembered across notices and starts at full size, so non-success chips never
    // visibly animate.
    val scale = remember { Animatable(1f) }

    // The effect is keyed on the notice, so each new success replays the pop. If a pop is cut
    // short by a switch to another notice, the else branch snaps the scale back to 1 so the chip
    // is not left small.
    LaunchedEffect(notice, playPop) {
        if (playPop) {
            scale.snapTo(NOTICE_CHIP_POP_FROM)
            // A damping ratio below 1 is underdamped, so the chip overshoots past full size once
            // before it settles. It goes from 0.7 up past 1.0 and back.
            scale.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 300f))
        } else {
            scale.snapTo(1f)
        }
    }

    // The scale is read inside the graphicsLayer block, so the animation updates the layer without
    // recomposing the chip.
    Box(
        modifier = Modifier
            .size(NOTICE_CHIP_SIZE)
            .graphicsLayer {
                scaleX = scale.value
                scaleY = scale.value
            }
            .background(
                color = MaterialTheme.colorScheme.primary.copy(alpha = NOTICE_CHIP_BG_ALPHA),
                shape = VpnRadius.calloutShape,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Subscription expiry and trial ending share the same shield icon; only the text tells
        // them apart.
        val icon = when (notice) {
            InAppNotice.PaymentChecking -> HugeIcons.refresh
            is InAppNotice.PaymentSuccess -> HugeIcons.tick01
            is InAppNotice.SubscriptionExpiry -> HugeIcons.shield01
            InAppNotice.OfflineAccessExpired -> HugeIcons.cloudOff
            is InAppNotice.TrialEnding -> HugeIcons.shield01
            is InAppNotice.TrialEnded -> HugeIcons.informationCircle
        }
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(VpnIconSize.sm),
            tint = MaterialTheme.colorScheme.onPrimaryContainer,
        )
    }
}

/**
 * This is public, so other surfaces can use the same background as the notice card.
 */
@Composable
fun noticeSurfaceColor(): Color = MaterialTheme.colorScheme.surfaceVariant

/**
 * For PaymentSuccess the flags are checked in order. A notice with both whitelistTraffic and
 * onWebsite set shows the top-up title, and storePurchase counts only when the first two are
 * false.
 */
@Composable
private fun noticeTitle(notice: InAppNotice): String = when (notice) {
    InAppNotice.PaymentChecking -> stringResource(Res.string.web_checkout_checking)
    is InAppNotice.PaymentSuccess -> stringResource(
        when {
            notice.whitelistTraffic -> Res.string.web_topup_added
            notice.onWebsite -> Res.string.web_checkout_activated_title
            notice.storePurchase -> Res.string.billing_success_notice_title_store
            else -> Res.string.billing_success_notice_title
        },
    )
    is InAppNotice.SubscriptionExpiry -> stringResource(Res.string.billing_reminder_title)
    InAppNotice.OfflineAccessExpired -> stringResource(Res.string.offline_notice_title)
    is InAppNotice.TrialEnding -> stringResource(Res.string.trial_ending_title)
    is InAppNotice.TrialEnded -> stringResource(Res.string.trial_ended_title)
}

/**
 * Returns null for title-only notices. For SubscriptionExpiry, daysRemaining is passed twice: once
 * to pick the plural form and once as the format argument.
 */
@Composable
private fun noticeBody(notice: InAppNotice): String? = when (notice) {
    InAppNotice.PaymentChecking -> null
    is InAppNotice.PaymentSuccess -> when {
        // A traffic top-up shows only its title, matching the title branch's first check.
        notice.whitelistTraffic -> null
        notice.onWebsite -> stringResource(Res.string.web_checkout_activated_message)
        else -> {
            // Copying the value into a local lets the null check smart-cast it for the date call.
            val activeUntilEpochSeconds = notice.activeUntilEpochSeconds
            if (activeUntilEpochSeconds != null) {
                stringResource(
                    Res.string.billing_success_notice_message,
                    rememberLocalDate(activeUntilEpochSeconds),
                )
            } else {
                // Without an end date, the plain wording is used instead of a message that embeds
                // a date.
                stringResource(Res.string.billing_success_notice_message_plain)
            }
        }
    }
    is InAppNotice.SubscriptionExpiry -> pluralStringResource(
        Res.plurals.billing_reminder_message,
        notice.daysRemaining,
        notice.daysRemaining,
    )
    // Offline access uses one fixed message. Its refresh outcome is shown separately by
    // OfflineRefreshAction.
    InAppNotice.OfflineAccessExpired -> stringResource(Res.string.offline_notice_message)
    is InAppNotice.TrialEnding -> stringResource(
        Res.string.trial_ending_message,
        rememberLocalDateTime(notice.endsAtEpochSeconds),
    )
    is InAppNotice.TrialEnded -> stringResource(Res.string.trial_ended_message)
}
