/*
 * Shows a confirmation dialog for deleting the account, made of a body with the message and an
 * animated error line, and a confirm button that turns into a spinner. The caller owns all state:
 * it passes isLoading and errorMessage and receives onConfirm and onDismiss. While isLoading is
 * true, every way to confirm or close the dialog is disabled. When a new error arrives, the body
 * shakes sideways and reveals the error, unless reduced motion is on, in which case it only fades.
 */
package com.brivofen.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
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
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.profile_delete_confirm
import com.brivofen.ui.resources.profile_delete_message
import com.brivofen.ui.resources.profile_delete_title
import org.jetbrains.compose.resources.stringResource

@Composable
fun DeleteAccountDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    isLoading: Boolean = false,
    errorMessage: String? = null,
) {
    // Tapping outside or pressing back dismisses only when no delete is in progress, matching the
    // disabled buttons, so the user cannot close the dialog while the request runs.
    AlertDialog(
        onDismissRequest = { if (!isLoading) onDismiss() },
        confirmButton = {
            DeleteAccountConfirmButton(isLoading = isLoading, onConfirm = onConfirm)
        },
        dismissButton = {
            TextButton(onClick = onDismiss, enabled = !isLoading) {
                Text("")
            }
        },
        icon = {
            Icon(Icons.Default.Warning, contentDescription = null)
        },
        title = {
            Text(stringResource(Res.string.profile_delete_title))
        },
        text = {
            DeleteAccountDialogBody(errorMessage = errorMessage)
        }
    )
}

@Composable
private fun DeleteAccountDialogBody(errorMessage: String?) {
    val reducedMotion = LocalReducedMotion.current
    // Horizontal offset in pixels, applied through graphicsLayer; it rests at 0 and moves only
    // during a shake.
    val shakeX = remember { Animatable(0f) }

    // Keyed on the message text, so the shake runs once for each distinct non-null error. The same
    // message passed again does not repeat it, and a new one cancels any shake in progress and
    // starts over.
    LaunchedEffect(errorMessage) {
        if (errorMessage != null && !reducedMotion) {
            shakeX.animateTo(
                targetValue = 0f,
                animationSpec = keyframes {
                    // Trace: the column swings to -8 at 50 ms, +8 at 120, -5 at 190 and +5 at 250,
                    // then settles at 0 at 300, each swing smaller than the last.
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

    // Keeps the last error so its text stays visible while the exit animation runs
    var lastError by remember { mutableStateOf<String?>(errorMessage) }
    // Set during composition, so the new text is already in place in the frame where the error
    // becomes visible; a null message never overwrites it.
    if (errorMessage != null) lastError = errorMessage

    // Reading shakeX.value inside the graphicsLayer block lets the offset change every frame
    // without recomposing the column.
    Column(
        modifier = Modifier.graphicsLayer { translationX = shakeX.value },
    ) {
        Text(
            text = stringResource(Res.string.profile_delete_message),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Enter is a 220 ms fade plus expand and exit a 160 ms fade plus shrink; with reduced
        // motion both become a 100 ms fade with no size change.
        AnimatedVisibility(
            visible = errorMessage != null,
            enter = if (reducedMotion) {
                fadeIn(tween(100, easing = AnimationConstants.Easings.out))
            } else {
                fadeIn(tween(220, easing = AnimationConstants.Easings.out)) +
                    expandVertically(tween(220, easing = AnimationConstants.Easings.out))
            },
            exit = if (reducedMotion) {
                fadeOut(tween(100, easing = AnimationConstants.Easings.out))
            } else {
                fadeOut(tween(160, easing = AnimationConstants.Easings.out)) +
                    shrinkVertically(tween(160, easing = AnimationConstants.Easings.out))
            },
        ) {
            Column {
                Spacer(Modifier.height(8.dp))
                Text(
                    text = lastError ?: "",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onErrorContainer,
                )
            }
        }
    }
}

@Composable
private fun DeleteAccountConfirmButton(isLoading: Boolean, onConfirm: () -> Unit) {
    TextButton(
        onClick = onConfirm,
        enabled = !isLoading,
        colors = ButtonDefaults.textButtonColors(
            contentColor = MaterialTheme.colorScheme.onErrorContainer,
        ),
    ) {
        // The spinner replaces the label while loading. The button is also disabled then, so
        // repeated taps cannot call onConfirm again.
        if (isLoading) {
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
