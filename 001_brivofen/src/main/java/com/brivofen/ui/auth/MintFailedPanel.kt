package com.brivofen.ui.auth

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivofen.core.error.AppErrorView
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.tv_login_mint_failed
import org.jetbrains.compose.resources.stringResource

/**
 * Only an upper bound: the panel may be narrower than 640dp but never wider.
 */
private val ERROR_PANEL_MAX_WIDTH = 640.dp

/**
 * Panne rencontrée pendant le mint. Le bouton « Réessayer » vient de la carte d'erreur
 * standard. Quand la reprise automatique tourne en arrière-plan, un indicateur de
 * progression remplace le bouton.
 */
@Composable
internal fun MintFailedPanel(state: TvLoginPhase.MintFailed, onRetry: (() -> Unit)?) {
    Column(
        modifier = Modifier.widthIn(max = ERROR_PANEL_MAX_WIDTH),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(
            text = stringResource(Res.string.tv_login_mint_failed),
            style = MaterialTheme.typography.headlineSmall,
            color = vpnColors().textPrimary,
        )
        Spacer(Modifier.height(VpnSpacing.md))
        // A null onRetry from the caller hides the button even when no automatic retry is running,
        // leaving neither button nor spinner.
        AppErrorView(
            error = state.error,
            // Pas de bouton « Réessayer » pendant la reprise automatique : un nouveau cycle
            // est déjà en route.
            onRetry = onRetry?.takeIf { !state.isAutoRetrying },
        )
        // Shown exactly when the retry button is withheld above, so the spinner takes the button's
        // place during the automatic retry.
        if (state.isAutoRetrying) {
            Spacer(Modifier.height(VpnSpacing.lg))
            CircularProgressIndicator()
        }
    }
}
