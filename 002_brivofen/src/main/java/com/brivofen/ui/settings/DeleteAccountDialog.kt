/*
 * Shows the account-deletion confirmation dialog and animates its warning and error lines.
 * DeleteAccountDialog assembles an AlertDialog from private helpers, passing caller-owned
 * isLoading and errorMessage down to them. rememberCancelsStoreSubscription reads the billing
 * subscription from the UI graph, asks the repository to load it when nothing is known and the
 * screen is not scoped, and returns whether a store is attached, which toggles the store warning.
 * The body shakes when a new error arrives and keeps the last error so it can fade out.
 * RevealedLine grows and shrinks both conditional lines.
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
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.action_cancel
import com.brivofen.ui.resources.profile_delete_confirm
import com.brivofen.ui.resources.profile_delete_dialog_title
import com.brivofen.ui.resources.profile_delete_message
import com.brivofen.ui.resources.profile_delete_store_sub_warning
import com.brivofen.ui.resources.settings_delete_account_hint
import com.brivofen.ui.scoped.LocalIsScoped
import org.jetbrains.compose.resources.stringResource

@Composable
fun DeleteAccountDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    isLoading: Boolean = false,
    errorMessage: String? = null,
) {
    val cancelsStoreSubscription = rememberCancelsStoreSubscription()

    // Back presses and outside taps are ignored while isLoading, so the dialog cannot be closed in
    // the middle of a deletion request. Both buttons are disabled for the same reason.
    AlertDialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        icon = {
            Icon(
                imageVector = Icons.Filled.Warning,
                contentDescription = null,
            )
        },
        title = {
            Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                Text(
                    text = stringResource(Res.string.profile_delete_dialog_title),
                    style = MaterialTheme.typography.titleMedium,
                    color = MaterialTheme.colorScheme.onSurface,
                )
                Text(
                    text = stringResource(Res.string.settings_delete_account_hint),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        },
        text = {
            DeleteAccountDialogBody(
                errorMessage = errorMessage,
                cancelsStoreSubscription = cancelsStoreSubscription,
            )
        },
        confirmButton = {
            DeleteAccountConfirmButton(isLoading = isLoading, onConfirm = onConfirm)
        },
        dismissButton = {
            TextButton(
                onClick = onDismiss,
                enabled = !isLoading,
            ) {
                Text(stringResource(Res.string.action_cancel))
            }
        },
    )
}

@Composable
private fun rememberCancelsStoreSubscription(): Boolean {
    val graph = LocalUiGraph.current
    val isScoped = LocalIsScoped.current
    val billingRepository = graph.billingRepository
    // collectAsStateWithLifecycle stops collecting while the lifecycle is below STARTED. It
    // returns null until the repository holds a subscription.
    val subscription by billingRepository.subscription.collectAsStateWithLifecycle()

    // Load the subscription once if nothing is known yet, so the store warning can show.
    LaunchedEffect(billingRepository, isScoped) {
        // This reads the repository's current value rather than the collected state, so the check
        // sees what is loaded at launch. The effect reruns only if billingRepository or isScoped
        // changes.
        if (!isScoped && billingRepository.subscription.value == null) {
            billingRepository.getSubscription()
        }
    }

    // Every link in the chain must be non-null. While the subscription is still loading this is
    // false, so the warning appears later through RevealedLine.
    return subscription?.info?.subscription?.store != null
}

@Composable
private fun DeleteAccountDialogBody(
    errorMessage: String?,
    cancelsStoreSubscription: Boolean,
) {
    val reducedMotion = LocalReducedMotion.current
    // The horizontal offset in pixels is remembered across recompositions and rests at 0.
    val shakeX = remember { Animatable(0f) }
    // The effect is keyed on the message text, so each new non-null message restarts the shake.
    // Repeating the same message does not, because the key is unchanged. A change to null restarts
    // the effect, but it then does nothing.
    LaunchedEffect(errorMessage) {
        if (errorMessage != null && !reducedMotion) {
            // The target equals the start, so only the keyframes move it: 0 → -8 at 50 ms → 8 at
            // 120 → -5 at 190 → 5 at 250 → 0 at 300. The column ends where it began.
            shakeX.animateTo(
                targetValue = 0f,
                animationSpec = keyframes {
                    durationMillis = 300
                    -8f at 50
                    8f at 120
                    -5f at 190
                    5f at 250
                    0f at 300
                },
            )
        }
    }
    // Retain the last error so the error block can fade out after it clears.
    var lastError by remember { mutableStateOf(errorMessage) }
    // This is assigned during composition and only with non-null values. When errorMessage becomes
    // null, the exiting line still shows the old text instead of going blank.
    if (errorMessage != null) lastError = errorMessage
    // Reading shakeX inside the layer block moves the whole body without re-measuring it.
    Column(
        modifier = Modifier.graphicsLayer { translationX = shakeX.value },
    ) {
        Text(
            text = stringResource(Res.string.profile_delete_message),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The lines below grow into place instead of popping in, and shrink out when hidden.
        RevealedLine(visible = cancelsStoreSubscription, reducedMotion = reducedMotion) {
            Text(
                text = stringResource(Res.string.profile_delete_store_sub_warning),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.error,
            )
        }
        RevealedLine(visible = errorMessage != null, reducedMotion = reducedMotion) {
            // orEmpty only matters if the dialog first composed without an error. The line is
            // hidden in that case anyway.
            val shownError = lastError.orEmpty()
            Text(
                text = shownError,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
        }
    }
}

@Composable
private fun DeleteAccountConfirmButton(
    isLoading: Boolean,
    onConfirm: () -> Unit,
) {
    TextButton(
        onClick = onConfirm,
        enabled = !isLoading,
        colors = ButtonDefaults.textButtonColors(
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        ),
    ) {
        // The spinner replaces the label rather than sitting beside it. This keeps the button
        // small while the request runs.
        if (isLoading) {
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                strokeWidth = 2.dp,
                color = MaterialTheme.colorScheme.onErrorContainer,
            )
        } else {
            Text(stringResource(Res.string.profile_delete_confirm))
        }
    }
}

/**
 * A conditional dialog line that grows into place (fade + vertical expand) on show
 * and shrinks out (fade + vertical contract) on hide. With reduced motion it only fades.
 */
@Composable
private fun RevealedLine(
    visible: Boolean,
    reducedMotion: Boolean,
    content: @Composable () -> Unit,
) {
    // With reduced motion, both directions use a 100 ms fade. Otherwise lines enter over 220 ms
    // and leave over 160 ms. The fade and size change share each tween, so they finish together.
    AnimatedVisibility(
        visible = visible,
        enter = if (reducedMotion) {
            fadeIn(tween(100, easing = AnimationConstants.Easings.out))
        } else {
            fadeIn(tween(220, easing = AnimationConstants.Easings.out)) +
                expandVertically(
                    tween(220, easing = AnimationConstants.Easings.out),
                )
        },
        exit = if (reducedMotion) {
            fadeOut(tween(100, easing = AnimationConstants.Easings.out))
        } else {
            fadeOut(tween(160, easing = AnimationConstants.Easings.out)) +
                shrinkVertically(
                    tween(160, easing = AnimationConstants.Easings.out),
                )
        },
    ) {
        Column {
            // The 8 dp gap sits inside the animated block, so it grows and shrinks with the line.
            // A hidden line leaves no stray spacing.
            Spacer(Modifier.height(8.dp))
            content()
        }
    }
}
