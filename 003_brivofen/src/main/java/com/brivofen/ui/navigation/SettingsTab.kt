/*
 * Builds the settings tab by reading the auth view model's UI state and composition locals,
 * deriving a masked account number and an optional reveal action, and passing all of it to
 * UnifiedSettingsScreen. The masked value drives a repository check, and that check decides
 * whether the reveal lambda exists at all.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.auth.AccountNumber
import com.brivofen.data.auth.AccountType
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.scoped.LocalIsScoped
import com.brivofen.ui.scoped.LocalOwnerUserId
import com.brivofen.ui.settings.UnifiedSettingsScreen

// Wires the auth state and account actions into the unified settings screen.
@Composable
fun SettingsTab(
    authViewModel: SharedAuthViewModel,
    supportsWebCabinet: Boolean,
    onNavigateToAppSettings: () -> Unit,
    onNavigateToVpnSettings: () -> Unit,
    onNavigateToSupport: () -> Unit,
    onOpenFamilyDevices: () -> Unit,
    onSignIn: (() -> Unit)? = null,
    referralSection: @Composable (() -> Unit)? = null,
    trialSection: @Composable ((Modifier) -> Unit)? = null,
    onOpenProductsPage: (() -> Unit)? = null,
) {
    // Collection follows the lifecycle, so each new auth state recomposes this tab and rebuilds
    // the masked number.
    val authUiState by authViewModel.uiState.collectAsStateWithLifecycle()
    val scoped = LocalIsScoped.current
    val owner = LocalOwnerUserId.current
    val graph = LocalUiGraph.current

    // Only full accounts with a non-blank last-4 get a masked account number.
    val accountNumberMasked = authUiState.currentUser
        ?.takeIf { it.accountType == AccountType.ACCOUNT }
        ?.accountNumberLast4
        ?.takeIf { it.isNotBlank() }
        ?.let(AccountNumber::maskedLast4)
    // Keyed on the masked value, so the check reruns whenever it changes; it starts false, so no
    // reveal is offered until the stored-number check finishes.
    val canReveal by produceState(initialValue = false, key1 = accountNumberMasked) {
        // The && short-circuits, so the repository is never queried when there is no masked
        // number.
        value = accountNumberMasked != null && graph.authRepository.hasStoredAccountNumber()
    }
    val revealLastUsedAccountNumber: (suspend () -> String?)? =
        if (canReveal) {
            suspend {
                // Runs only when the screen invokes the reveal; it reads the number at that moment
                // and groups it, yielding null if nothing is stored.
                graph.authRepository.lastUsedAccountNumber()?.let(AccountNumber::group)
            }
        } else {
            null
        }

    UnifiedSettingsScreen(
        isScoped = scoped,
        ownerUserId = owner,
        accountNumberMasked = accountNumberMasked,
        revealAccountNumber = revealLastUsedAccountNumber,
        isDeletingAccount = authUiState.isDeletingAccount,
        deleteAccountError = authUiState.deleteAccountError,
        onLogout = { authViewModel.logout() },
        onDeleteAccount = { onDone -> SettingsTabDeleteAccount(authViewModel, onDone) },
        onClearDeleteAccountError = { authViewModel.clearDeleteAccountError() },
        onSubscription = when {
            // Branch order matters: a non-null onSignIn always hides the web cabinet, even when
            // supportsWebCabinet is true.
            onSignIn != null -> null
            // Otherwise the products page callback is used, which may itself be null.
            supportsWebCabinet -> { { authViewModel.openWebProfile("/overview") } }
            else -> onOpenProductsPage
        },
        onNavigateToAppSettings = onNavigateToAppSettings,
        onNavigateToVpnSettings = onNavigateToVpnSettings,
        onNavigateToSupport = onNavigateToSupport,
        onOpenFamilyDevices = onOpenFamilyDevices,
        onSignIn = onSignIn,
        trialSection = trialSection,
        referralSection = referralSection,
        modifier = Modifier.fillMaxSize(),
    )
}
