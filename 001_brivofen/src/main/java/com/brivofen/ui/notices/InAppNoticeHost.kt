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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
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
import androidx.compose.ui.unit.Dp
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
import com.brivofen.ui.designsystem.components.VpnCard
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.icons.Cancel01
import com.brivofen.ui.icons.CloudOff
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.Shield01
import com.brivofen.ui.icons.Tick01
import com.brivofen.ui.products.rememberLocalDate
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_reminder_cta
import com.brivofen.ui.resources.billing_reminder_message
import com.brivofen.ui.resources.billing_reminder_title
import com.brivofen.ui.resources.billing_success_notice_message
import com.brivofen.ui.resources.billing_success_notice_message_plain
import com.brivofen.ui.resources.billing_success_notice_title
import com.brivofen.ui.resources.offline_notice_message
import com.brivofen.ui.resources.offline_notice_refresh
import com.brivofen.ui.resources.offline_notice_refresh_failed
import com.brivofen.ui.resources.offline_notice_refresh_stale
import com.brivofen.ui.resources.offline_notice_title

import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

import kotlin.time.Clock

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Sizing tokens for the in-app notice overlay, kept in one place instead of literals scattered
 * through the composables.
 */
internal val NOTICE_MAX_WIDTH: Dp = 300.dp

/** Size of the type chip leading the notice header. */
private val NOTICE_CHIP_SIZE: Dp = 32.dp
/**
 * Primary at 12% alpha gives the chip a faint brand tint behind the glyph.
 */
private const val NOTICE_CHIP_BG_ALPHA = 0.12f
/**
 * 0.7 is the scale the purchase chip starts from before springing back to 1.
 */
private const val NOTICE_CHIP_POP_FROM = 0.7f
private val NOTICE_CLOSE_BUTTON_SIZE: Dp = 28.dp

/** Milliseconds a purchase-confirmation notice stays up before it clears itself. */
private const val SUCCESS_AUTO_DISMISS_MS = 8_000L

/**
 * Only the short, transient [InAppNotice.PaymentSuccess] confirmation self-clears. Renewal
 * reminders and the offline notice persist until the user acts (extend / refresh) or dismisses
 * them, so they never vanish silently mid-decision.
 */
private fun InAppNotice.autoDismisses(): Boolean =
    when (this) {
        is InAppNotice.PaymentSuccess -> true
        is InAppNotice.SubscriptionExpiry -> false
        // The object case is matched by equality. With no else branch, adding a new InAppNotice
        // subtype fails to compile here and in the other whens until it is handled.
        InAppNotice.OfflineAccessExpired -> false
    }

/**
 * Lifts the product layer's [InAppNotice]s into visible UI. When an anchor has been reported the
 * card is placed at that anchor; with no anchor it falls back to a corner on [fallbackAlignment]
 * so a notice is never lost. Auto-dismiss deadlines are owned here, on the host's scope; the
 * [center] owns the content.
 *
 * Kept a [BoxScope] extension (not a free composable) so both placements can align inside the
 * surrounding box.
 */
@Composable
fun BoxScope.InAppNoticeHost(
    center: InAppNoticeCenter,
    onExtend: () -> Unit,
    fallbackAlignment: Alignment,
) {
    val notice by center.notice.collectAsStateWithLifecycle()
    // Persistent notices map to null here, so their effect below does nothing and no deadline ever
    // runs for them.
    val autoDismissTarget = notice?.takeIf { it.autoDismisses() }

    // Clear the success confirmation after a while, but ONLY if that same notice is still shown at
    // the deadline. Keying on the notice starts a fresh deadline for a newer one; the identity
    // guard stops the old timer from clearing a persistent reminder that replaced it.
    LaunchedEffect(autoDismissTarget) {
        if (autoDismissTarget != null) {
            delay(SUCCESS_AUTO_DISMISS_MS)
            // This only clears the notice if it still equals the one the timer was started for. A
            // replacement notice is left alone.
            center.dismissIf { it == autoDismissTarget }
        }
    }

    // Keep the last card rendered through its exit fade instead of clearing it the instant the
    // notice goes null, which would yank the card out of an otherwise smooth transition.
    var displayed by remember { mutableStateOf(notice) }
    // displayed only ever takes non-null values and is never reset, so during the exit animation
    // the card keeps rendering the last notice instead of going blank.
    if (notice != null) displayed = notice

    // The card content is identical in both placements, so hoist it once, keyed on the
    // [displayed] card so the fade-out keeps its content.
    val card: @Composable () -> Unit = {
        displayed?.let { current ->
            val onDismiss = remember(center) { center::dismiss }
            // The notice is dismissed before onExtend runs, so the reminder is already cleared
            // when the extend flow starts. Keying on center and onExtend keeps the lambda stable
            // across recompositions.
            val onDismissAndExtend = remember(center, onExtend) { { center.dismiss(); onExtend() } }
            NoticeCard(
                notice = current,
                onDismiss = onDismiss,
                onExtend = onDismissAndExtend,
            )
        }
    }

    // Each branch remembers its own transition state, so if the anchor appears or disappears while
    // a notice is up, the new placement starts hidden and animates in fresh. It does not continue
    // the old placement's animation.
    val anchor = center.anchor
    if (anchor != null) {
        // Starting at false and then setting the target to true makes even the first notice
        // animate in rather than pop in. Setting the target to false runs the exit while displayed
        // still holds the content.
        val visibleState = remember { MutableTransitionState(false) }
        visibleState.targetState = notice != null
        AnchoredNotice(anchor, visibleState, card)
    } else {
        val visibleState = remember { MutableTransitionState(false) }
        visibleState.targetState = notice != null
        CornerNotice(visibleState = visibleState, alignment = fallbackAlignment, content = card)
    }
}

/**
 * Corner placement used when no anchor exists: align to [alignment], keep clear of
 * gestures/notches, and reduced motion drops the slide.
 */
@Composable
private fun BoxScope.CornerNotice(
    visibleState: MutableTransitionState<Boolean>,
    alignment: Alignment,
    content: @Composable () -> Unit,
) {
    val reducedMotion = LocalReducedMotion.current
    AnimatedVisibility(
        visibleState = visibleState,
        // Keep the host out of gestures/notches on the side it anchors to.
        modifier =
            Modifier
                .align(alignment)
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(horizontal = tvSafeHorizontal(), vertical = tvSafeVertical())
                .padding(VpnSpacing.sm),
        enter =
            if (reducedMotion) {
                // Under reduced motion, enter and exit are both a plain 100ms fade with no slide.
                fadeIn(
                    animationSpec =
                        tween(
                            100,
                            easing = AnimationConstants.Easings.out,
                        ),
                )
            } else {
                // { -it } starts the card one full height above its resting place. For example, a
                // 120px-tall card begins at -120px. Enter takes 220ms and exit takes a shorter
                // 160ms.
                fadeIn(animationSpec = tween(220, easing = AnimationConstants.Easings.out)) +
                    slideInVertically(tween(220, easing = AnimationConstants.Easings.out)) { -it }
            },
        exit =
            if (reducedMotion) {
                fadeOut(
                    animationSpec =
                        tween(
                            100,
                            easing = AnimationConstants.Easings.out,
                        ),
                )
            } else {
                fadeOut(animationSpec = tween(160, easing = AnimationConstants.Easings.out)) +
                    slideOutVertically(tween(160, easing = AnimationConstants.Easings.out)) { -it }
            },
    ) { content() }
}

@Composable
private fun NoticeCard(
    notice: InAppNotice,
    onDismiss: () -> Unit,
    onExtend: () -> Unit,
) {
    // The card's width is capped at 300dp, so on wide screens it stays compact instead of
    // stretching.
    VpnCard(
        modifier = Modifier.widthIn(max = NOTICE_MAX_WIDTH),
        containerColor = noticeSurfaceColor(),
        bordered = true,
    ) {
        NoticeHeaderRow(notice = notice, onDismiss = onDismiss)

        Text(
            text = noticeTitle(notice),
            modifier = Modifier.padding(top = VpnSpacing.sm),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            color = MaterialTheme.colorScheme.onSurface,
        )

        Text(
            text = noticeBody(notice),
            modifier = Modifier.padding(top = VpnSpacing.xs),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        // Only renewal reminders get the extend button. Its click both dismisses the notice and
        // calls onExtend.
        if (notice is InAppNotice.SubscriptionExpiry) {
            VpnButton(
                text = stringResource(Res.string.billing_reminder_cta),
                onClick = onExtend,
                modifier = Modifier.padding(top = VpnSpacing.md),
                size = VpnButtonSize.Sm,
            )
        }

        // Self-service recovery for offline access: a manual refresh either clears the notice or
        // reports why it could not.
        if (notice is InAppNotice.OfflineAccessExpired) {
            OfflineRefreshAction()
        }
    }
}

/**
 * The "Refresh now" recovery action for [InAppNotice.OfflineAccessExpired]. Drives a manual
 * working-set refresh, shows the busy state while it runs, and shows a short outcome line when
 * access did not recover.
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
                outcomeMessage = refreshOfflineAccess(repository)
                refreshing = false
            }
        },
        modifier =
            Modifier
                .padding(top = VpnSpacing.md)
                .tvFocusRing(shape = VpnRadius.unifiedShape),
        size = VpnButtonSize.Sm,
        isLoading = refreshing,
    )

    outcomeMessage?.let { message ->
        Text(
            text = stringResource(message),
            modifier = Modifier.padding(top = VpnSpacing.xs),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * One refresh attempt that accepts an offline ticket. Returns the failure message when the refresh
 * failed or was skipped, the stale message when the ticket is still expired afterwards, and null
 * when access recovered.
 */
private suspend fun refreshOfflineAccess(repository: WorkingSetRepository): StringResource? {
    val outcome = repository.refresh(acceptOfflineTicket = true)
    // A skipped refresh is reported the same way as a failed one, because either way access was
    // not renewed.
    if (outcome == WorkingSetRefresh.Failed || outcome == WorkingSetRefresh.Skipped) {
        return Res.string.offline_notice_refresh_failed
    }

    // The ticket is read after refresh returns, so the expiry check sees the refreshed state at
    // the current epoch second.
    val ticket = repository.state.value.ticket
    val stillExpired =
        ticket?.isExpiredAt(Clock.System.now().epochSeconds) ?: false
    return if (stillExpired) Res.string.offline_notice_refresh_stale else null
}

/** Type chip on the leading edge beside a quiet dismiss button on the trailing edge. */
@Composable
private fun NoticeHeaderRow(
    notice: InAppNotice,
    onDismiss: () -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        NoticeTypeChip(notice = notice)

        // The weighted spacer pushes the dismiss button to the trailing edge whatever the chip's
        // width.
        Spacer(Modifier.weight(1f))

        IconButton(
            onClick = onDismiss,
            modifier = Modifier.size(NOTICE_CLOSE_BUTTON_SIZE).tvFocusableRow(shape = CircleShape),
        ) {
            Icon(
                imageVector = HugeIcons.Cancel01,
                contentDescription = null,
            )
        }
    }
}

/**
 * The small brand-tinted chip carrying the notice's type glyph. Purchase confirmation gets one
 * tick pop; other notices stay static. Reduced motion snaps to full scale.
 */
@Composable
private fun NoticeTypeChip(notice: InAppNotice) {
    val reducedMotion = LocalReducedMotion.current
    val celebratePurchase = notice is InAppNotice.PaymentSuccess && !reducedMotion

    // The animation starts at full scale, so non-purchase notices and reduced motion never show a
    // shrunken chip.
    val pop = remember { Animatable(1f) }
    // Keying on the notice replays the pop for each new purchase confirmation. If reduced motion
    // switches on mid-pop, the effect restarts and snaps to full scale.
    LaunchedEffect(notice, celebratePurchase) {
        if (celebratePurchase) {
            // The chip snaps to 70% (32dp becomes 22.4dp) and then springs back. A damping ratio
            // below 1 briefly overshoots past full size before settling.
            pop.snapTo(NOTICE_CHIP_POP_FROM)
            // Underdamped so the icon overshoots then settles — a small piece of motion delight.
            pop.animateTo(1f, spring(dampingRatio = 0.55f, stiffness = 300f))
        } else {
            pop.snapTo(1f)
        }
    }

    Box(
        modifier =
            Modifier
                .size(NOTICE_CHIP_SIZE)
                .graphicsLayer {
                    scaleX = pop.value
                    scaleY = pop.value
                }.background(
                    MaterialTheme.colorScheme.primary.copy(alpha = NOTICE_CHIP_BG_ALPHA),
                    VpnRadius.calloutShape,
                ),
        contentAlignment = Alignment.Center,
    ) {
        // Type glyph: tick (purchase confirmation), shield (renewal reminders) or cloud-off
        // (offline access).
        Icon(
            imageVector =
                when (notice) {
                    is InAppNotice.PaymentSuccess -> HugeIcons.Tick01
                    is InAppNotice.SubscriptionExpiry -> HugeIcons.Shield01
                    InAppNotice.OfflineAccessExpired -> HugeIcons.CloudOff
                },
            contentDescription = null, // decorative; the title carries the meaning
            modifier = Modifier.size(VpnIconSize.sm),
            tint = MaterialTheme.colorScheme.onPrimaryContainer,
        )
    }
}

/** The notice card's surface: the theme's surface variant color. */
@Composable
internal fun noticeSurfaceColor(): Color = MaterialTheme.colorScheme.surfaceVariant

@Composable
private fun noticeTitle(notice: InAppNotice): String =
    when (notice) {
        is InAppNotice.PaymentSuccess -> stringResource(Res.string.billing_success_notice_title)
        is InAppNotice.SubscriptionExpiry -> stringResource(Res.string.billing_reminder_title)
        InAppNotice.OfflineAccessExpired -> stringResource(Res.string.offline_notice_title)
    }

/**
 * The notice's supporting line. [InAppNotice.SubscriptionExpiry] uses the plural reminder; the
 * purchase-confirmation line names the access-end date when it is known and falls back to plain
 * copy otherwise.
 */
@Composable
private fun noticeBody(notice: InAppNotice): String =
    when (notice) {
        is InAppNotice.PaymentSuccess -> {
            // With no known end date, the body falls back to copy that has no date placeholder.
            val activeUntil = notice.activeUntilEpochSeconds
            if (activeUntil != null) {
                stringResource(
                    Res.string.billing_success_notice_message,
                    rememberLocalDate(activeUntil),
                )
            } else {
                stringResource(Res.string.billing_success_notice_message_plain)
            }
        }
        is InAppNotice.SubscriptionExpiry -> {
            val daysRemaining = notice.daysRemaining
            // daysRemaining picks the plural form and also fills the format argument. For example,
            // 1 selects the singular form and 5 the plural in English.
            pluralStringResource(
                resource = Res.plurals.billing_reminder_message,
                quantity = daysRemaining,
                daysRemaining,
            )
        }
        InAppNotice.OfflineAccessExpired ->
            stringResource(Res.string.offline_notice_message)
    }
