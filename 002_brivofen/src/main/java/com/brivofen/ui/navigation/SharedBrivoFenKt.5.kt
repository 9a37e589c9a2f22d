package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.auth.AccountNumber
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.settings.UnifiedSettingsScreen

// Settings tab: reads the signed-in user's account state and wires the settings screen's actions
// to the view model.
@Composable
fun SettingsTab(
    authViewModel: SharedAuthViewModel,
    supportsWebCabinet: Boolean,
    onNavigateToAppSettings: () -> Unit,
    onNavigateToVpnSettings: () -> Unit,
    onNavigateToSupport: () -> Unit,
    onOpenFamilyDevices: () -> Unit,
    onSignIn: (() -> Unit)? = null,
    referralSection: (@Composable () -> Unit)? = null,
    trialSection: (@Composable (Modifier) -> Unit)? = null,
    onOpenProductsPage: (() -> Unit)? = null,
) {
    // Collection pauses while the lifecycle is below STARTED, so state shown after resuming comes
    // from the latest emission.
    val authUiState by authViewModel.uiState.collectAsStateWithLifecycle()
    val isScoped = com.brivofen.ui.scoped.LocalIsScoped.current
    val ownerUserId = com.brivofen.ui.scoped.LocalOwnerUserId.current
    val graph = LocalUiGraph.current
    // Masked only for users of account type ACCOUNT with a non-blank last-4 value; every other
    // case yields null, which also keeps the reveal check below false.
    val accountNumberMasked =
        authUiState
            .currentUser
            ?.takeIf { it.accountType == com.brivofen.data.auth.AccountType.ACCOUNT }
            ?.accountNumberLast4
            ?.takeIf { it.isNotBlank() }
            ?.let(com.brivofen.data.auth.AccountNumber::maskedLast4)
    // Whether a full account number is stored and can be revealed; checked in a coroutine so the
    // "show number" row appears only when it will work.
    val canRevealAccountNumber by
        produceState(initialValue = false, accountNumberMasked) {
            // Keyed on accountNumberMasked, so the check reruns when it changes; the && skips the
            // repository call entirely when there is nothing masked.
            value = accountNumberMasked != null && graph.authRepository.hasStoredAccountNumber()
        }
    // Reads the last used account number and groups it for readability; null when none is stored.
    val onShowFullAccountNumber: (suspend () -> String?)? =
        if (canRevealAccountNumber) {
            { graph.authRepository.lastUsedAccountNumber()?.let(AccountNumber::group) }
        } else {
            // Until the check completes, or when it fails, the screen receives no reveal action.
            null
        }
    UnifiedSettingsScreen(
        isScoped = isScoped,
        ownerUserId = ownerUserId,
        accountNumberMasked = accountNumberMasked,
        onShowFullAccountNumber = onShowFullAccountNumber,
        isDeletingAccount = authUiState.isDeletingAccount,
        deleteAccountError = authUiState.deleteAccountError,
        onLogout = authViewModel::logout,
        onDeleteAccount = authViewModel::deleteAccount,
        onClearDeleteAccountError = authViewModel::clearDeleteAccountError,
        // No action while signed out; otherwise the web cabinet's /overview where supported,
        // else the products page.
        onOpenWebProfile = if (onSignIn != null) {
            null
        } else if (supportsWebCabinet) {
            { authViewModel.openWebProfile("/overview") }
        } else {
            // onOpenProductsPage may itself be null, so this branch can also leave the web profile
            // without an action.
            onOpenProductsPage
        },
        onOpenAppSettings = onNavigateToAppSettings,
        onOpenVpnSettings = onNavigateToVpnSettings,
        onOpenSupport = onNavigateToSupport,
        onOpenFamilyDevices = onOpenFamilyDevices,
        onSignIn = onSignIn,
        trialSection = trialSection,
        referralSection = referralSection,
        modifier = Modifier.fillMaxSize(),
    )
}
