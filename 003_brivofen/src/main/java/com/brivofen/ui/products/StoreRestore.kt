/*
 * Renders a purchase-restore button with a line of feedback text beneath it, driven by the
 * StoreBilling restore state flow. The state is collected into composition, so the button's
 * loading indicator and the message recompose as the store moves from Idle through Restoring to an
 * outcome. Tapping the button calls restorePurchases. Leaving composition calls
 * dismissRestoreResult to drop the outcome. restoreResultText turns each state into its message.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.core.error.AppErrorStrings
import com.brivofen.data.billing.googleplay.StoreBilling
import com.brivofen.data.billing.googleplay.StoreRestoreState
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.app_store_restore
import com.brivofen.ui.resources.app_store_restore_done
import com.brivofen.ui.resources.app_store_restore_nothing
import com.brivofen.ui.resources.app_store_restore_running
import org.jetbrains.compose.resources.stringResource

/**
 * Controllo di restore degli acquisti, iscritto agli update di [store]. Il feedback va inline
 * nel componente; all'uscita dalla composizione il risultato viene scartato.
 */
@Composable
fun StoreRestoreAction(store: StoreBilling, modifier: Modifier = Modifier) {
    // Collection pauses while the lifecycle is below started, so updates only reach the UI while
    // the screen is visible.
    val restore by store.restoreState.collectAsStateWithLifecycle()
    // Keyed on store, so if a different StoreBilling is passed, the previous instance's result is
    // dismissed before the new effect starts.
    DisposableEffect(store) {
        onDispose { store.dismissRestoreResult() }
    }
    Column(modifier = modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
        VpnButton(
            text = stringResource(Res.string.app_store_restore),
            onClick = store::restorePurchases,
            style = VpnButtonStyle.Subdued,
            size = VpnButtonSize.Sm,
            fullWidth = true,
            loading = restore is StoreRestoreState.Restoring,
        )
        // A null result emits no Text, leaving the column with only the button.
        restoreResultText(restore)?.let { message ->
            Text(
                text = message,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = VpnSpacing.xs),
            )
        }
    }
}

/**
 * Composable because stringResource reads from the composition. The when covers every
 * StoreRestoreState, so adding a state breaks compilation until it is mapped here.
 */
@Composable
fun restoreResultText(state: StoreRestoreState): String? = when (state) {
    // Idle has no message, so nothing shows before the first restore or after dismissal.
    StoreRestoreState.Idle -> null
    StoreRestoreState.Restoring -> stringResource(Res.string.app_store_restore_running)
    StoreRestoreState.Restored -> stringResource(Res.string.app_store_restore_done)
    StoreRestoreState.NothingToRestore -> stringResource(Res.string.app_store_restore_nothing)
    is StoreRestoreState.Failed -> AppErrorStrings.message(state.error)
}
