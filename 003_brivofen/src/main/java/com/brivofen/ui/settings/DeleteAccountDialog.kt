/*
 * Renders the account-deletion confirmation dialog and decides, from the live billing
 * subscription, whether to add a note about store billing. rememberStoreDeletionNote reads the
 * subscription StateFlow and maps it to a StoreDeletionNote. The body turns that note into
 * animated lines through RevealedLine, and the same helper reveals the error text. The caller owns
 * isLoading and errorMessage: it passes true while deletion runs, which locks both buttons and
 * dismissal, then passes an error or closes the dialog. Billing objects come from the LocalUiGraph
 * and LocalIsScoped composition locals.
 */
package com.brivofen.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.billing.StoreProvider
import com.brivofen.data.billing.StoreSubscription
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.app_store_sub_manage_cta
import com.brivofen.ui.resources.common_cancel
import com.brivofen.ui.resources.profile_delete_app_store_warning
import com.brivofen.ui.resources.profile_delete_confirm
import com.brivofen.ui.resources.profile_delete_dialog_title
import com.brivofen.ui.resources.profile_delete_message
import com.brivofen.ui.scoped.LocalIsScoped
import org.jetbrains.compose.resources.stringResource

/**
 * Destructive confirmation for self-service account deletion.
 *
 * Besides the base message, the dialog surfaces a store note when the current
 * subscription is store-billed:
 *
 *  1. **Google Play:** a Play subscription is shown the Play note.
 *  2. **Apple billing continues:** an auto-renewing App Store subscription keeps being
 *     billed by Apple, so the note warns about it and, when available, links to the
 *     App Store subscription center.
 *
 * While [isLoading] is true, both buttons are disabled and the dialog cannot be
 * dismissed. A non-null [errorMessage] is revealed below the body and triggers a short
 * horizontal shake unless reduced motion is on.
 */
@Composable
fun DeleteAccountDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    isLoading: Boolean = false,
    errorMessage: String? = null,
) {
    // Reading the note here means a billing update recomposes the dialog, and the body receives
    // the new value as a plain parameter.
    val storeNote = rememberStoreDeletionNote()

    // The back press and taps outside both go through onDismissRequest, so the isLoading guard
    // here is what keeps a running deletion from being dismissed. The dismiss button applies the
    // same rule through its enabled flag.
    AlertDialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        icon = {
            Icon(
                imageVector = Icons.Filled.Warning,
                contentDescription = null,
            )
        },
        title = {
            Text(
                text = stringResource(Res.string.profile_delete_dialog_title),
                style = MaterialTheme.typography.titleMedium,
                color = MaterialTheme.colorScheme.onSurface,
            )
        },
        text = { DeleteAccountDialogBody(errorMessage = errorMessage, storeNote = storeNote) },
        confirmButton = { DeleteAccountConfirmButton(isLoading = isLoading, onConfirm = onConfirm) },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isLoading) {
                Text(stringResource(Res.string.common_cancel))
            }
        },
    )
}

/**
 * Resolves which store note (if any) to show, reactively. Reads the subscription Flow
 * via `collectAsStateWithLifecycle` so the dialog updates when billing loads.
 *
 * A subscription without store data yields `null`, so the dialog renders without a
 * note. When not scoped and no subscription is loaded yet, the subscription is fetched
 * once on appear.
 */
@Composable
private fun rememberStoreDeletionNote(): StoreDeletionNote? {
    val billing = LocalUiGraph.current.billingRepository
    val scoped = LocalIsScoped.current
    // collectAsStateWithLifecycle without an initial value needs a StateFlow, so snapshot starts
    // at the flow's current value and stops collecting while the lifecycle is below STARTED.
    val snapshot by billing.subscription.collectAsStateWithLifecycle()

    // Keyed on billing and scoped, so the check reruns only when one of them changes, not on every
    // recomposition. It reads subscription.value directly to see the state at launch time. A
    // scoped session never fetches, and an already loaded value means no request is made.
    LaunchedEffect(billing, scoped) {
        if (!scoped && billing.subscription.value == null) {
            billing.getSubscription()
        }
    }

    // Any null along info, subscription or store gives null. Google Play is tested first, so a
    // Play subscription gets PlayCanceled whatever autoRenew says. Any other provider becomes
    // AppleContinues only when autoRenew is true; for example, provider APP_STORE with autoRenew
    // false falls to the last branch and yields no note.
    return when (val store = snapshot?.info?.subscription?.store) {
        // No store data → no note.
        null -> null
        else ->
            when {
                store.provider == StoreProvider.GOOGLE_PLAY -> StoreDeletionNote.PlayCanceled
                store.autoRenew -> StoreDeletionNote.AppleContinues(store)
                else -> null // Not auto-renewing → no recurring charge to warn of
            }
    }
}

/**
 * The dialog body: the base "this can't be undone" line, plus the conditional store /
 * Apple notes (animated in) and the shake-on-error wiggle.
 */
@Composable
private fun DeleteAccountDialogBody(
    errorMessage: String?,
    storeNote: StoreDeletionNote?,
) {
    val reducedMotion = LocalReducedMotion.current

    // Error shake: a single quick horizontal wiggle (~300 ms), skipped under
    // reduced motion. Keyed on the error message so each new failure replays.
    val shakeX = remember { Animatable(0f) }
    // Keyed on the message text, so each new non-null message restarts the effect and cancels a
    // shake in progress. The same text arriving twice keeps the key and does not shake again, and
    // a change to null restarts the effect but does nothing.
    LaunchedEffect(errorMessage) {
        if (errorMessage != null && !reducedMotion) {
            // Animating to target 0 from a value resting at 0 still plays every keyframe. The
            // offset swings -8, +8, -5, +5 px and settles at 0 by 300 ms, and the shrinking
            // amplitude gives a damped wiggle.
            shakeX.animateTo(
                targetValue = 0f,
                animationSpec =
                    keyframes {
                        durationMillis = 300
                        (-8f) at 50
                        8f at 120
                        (-5f) at 190
                        5f at 250
                        0f at 300
                    },
            )
        }
    }

    // Keep the last error text visible while its animated container collapses on clear.
    val lastError = remember { mutableStateOf(errorMessage) }
    // Only non-null values overwrite lastError. When errorMessage turns null, the old text stays
    // here while the error line's exit animation runs, instead of the line going blank before it
    // collapses.
    if (errorMessage != null) lastError.value = errorMessage

    // The offset is read inside the graphicsLayer lambda, so each animation frame updates only the
    // layer's translation without recomposing or re-laying out the column. The whole body, notes
    // included, shakes together.
    Column(modifier = Modifier.graphicsLayer { translationX = shakeX.value }) {
        Text(
            text = stringResource(Res.string.profile_delete_message),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        RevealedLine(
            visible = storeNote == StoreDeletionNote.PlayCanceled,
            reducedMotion = reducedMotion,
        ) { }

        RevealedLine(
            visible = storeNote is StoreDeletionNote.AppleContinues,
            reducedMotion = reducedMotion,
        ) {
            // The cast is a safe cast because this content also composes during the exit
            // animation, when storeNote has already changed. In that case note is null and the
            // Apple note renders with a null store.
            val note = storeNote as? StoreDeletionNote.AppleContinues
            AppleBillingContinuesNote(store = note?.store)
        }

        RevealedLine(visible = errorMessage != null, reducedMotion = reducedMotion) {
            Text(
                text = lastError.value.orEmpty(),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
        }
    }
}

/**
 * The Apple note body: the billing warning plus, when an App Store billing client is
 * available, the "Manage App Store subscription" button. Otherwise only the warning
 * renders.
 */
@Composable
private fun AppleBillingContinuesNote(store: StoreSubscription?) {
    // takeIf drops a billing client for any other provider, so the manage button appears only when
    // the app's store billing is the App Store. With no client, or a client for another provider,
    // only the warning is shown.
    val storeBilling =
        LocalUiGraph.current.storeBilling
            ?.takeIf { it.provider == StoreProvider.APP_STORE }
    Column {
        Text(
            text = stringResource(Res.string.profile_delete_app_store_warning),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        if (storeBilling != null) {
            Spacer(Modifier.height(8.dp))
            // The subscription's manageUrl is passed as given, and it is null when the store is
            // null.
            VpnButton(
                text = stringResource(Res.string.app_store_sub_manage_cta),
                onClick = { storeBilling.openSubscriptionCenter(store?.manageUrl) },
                style = VpnButtonStyle.Subdued,
                size = VpnButtonSize.Sm,
            )
        }
    }
}

/**
 * Wraps an optional dialog line in an [AnimatedVisibility] that fades + expands /
 * shrinks the vertical space it occupies. Under reduced motion it degrades to a short
 * fade with no height animation. A spacer precedes the content so the line spaces
 * itself off the body above, and collapses along with it.
 */
@Composable
private fun RevealedLine(
    visible: Boolean,
    reducedMotion: Boolean,
    content: @Composable () -> Unit,
) {
    // Enter is slower than exit: lines come in with a 220 ms fade plus expand and leave with a 160
    // ms fade plus shrink. Under reduced motion both become a 100 ms fade and the height changes
    // at once. All of them use the same ease-out curve.
    AnimatedVisibility(
        visible = visible,
        enter = if (reducedMotion) {
            fadeIn(
                animationSpec = tween(
                    durationMillis = 100,
                    easing = AnimationConstants.Easings.out,
                ),
            )
        } else {
            fadeIn(
                animationSpec = tween(
                    durationMillis = 220,
                    easing = AnimationConstants.Easings.out,
                ),
            ) + expandVertically(
                animationSpec = tween(
                    durationMillis = 220,
                    easing = AnimationConstants.Easings.out,
                ),
            )
        },
        exit = if (reducedMotion) {
            fadeOut(
                animationSpec = tween(
                    durationMillis = 100,
                    easing = AnimationConstants.Easings.out,
                ),
            )
        } else {
            fadeOut(
                animationSpec = tween(
                    durationMillis = 160,
                    easing = AnimationConstants.Easings.out,
                ),
            ) + shrinkVertically(
                animationSpec = tween(
                    durationMillis = 160,
                    easing = AnimationConstants.Easings.out,
                ),
            )
        },
    ) {
        // AnimatedVisibility places its children on top of each other like a Box, so the Column is
        // what stacks the 8 dp spacer above the content.
        Column {
            Spacer(Modifier.height(8.dp))
            content()
        }
    }
}

/** Confirm button: shows a small progress indicator in place of the label while loading. */
@Composable
private fun DeleteAccountConfirmButton(
    isLoading: Boolean,
    onConfirm: () -> Unit,
) {
    // Setting enabled to false while loading stops repeated taps from calling onConfirm again
    // during a deletion. The onErrorContainer content color marks the action as destructive, and
    // the spinner reuses it.
    TextButton(
        onClick = onConfirm,
        enabled = !isLoading,
        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.onErrorContainer),
    ) {
        if (isLoading) {
            // A 16 dp indicator with a 2 dp stroke stands in for the label text until loading
            // ends.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = MaterialTheme.colorScheme.onErrorContainer,
                strokeWidth = 2.dp,
            )
        } else {
            Text(stringResource(Res.string.profile_delete_confirm))
        }
    }
}
