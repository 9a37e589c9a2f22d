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
import com.brivofen.ui.di.localUiGraph
import com.brivofen.ui.scoped.localIsScoped
import com.brivofen.ui.scoped.localOwnerUserId
import com.brivofen.ui.settings.UnifiedSettingsScreen

/**
 * Connects the auth view model and the composition locals to UnifiedSettingsScreen.
 * referralSection is passed on as the screen's identitySection.
 */
@Composable
fun SettingsTab(
    authViewModel: SharedAuthViewModel,
    supportsWebCabinet: Boolean,
    onNavigateToAppSettings: () -> Unit,
    onNavigateToVpnSettings: () -> Unit,
    onNavigateToSupport: () -> Unit,
    onOpenFamilyDevices: () -> Unit,
    /**
     * Sign-in callback handed to the settings screen. When it is null and
     * the web cabinet is supported, the web profile link is offered instead.
     */
    onSignIn: (() -> Unit)? = null,
    /**
     * Optional referral block passed through to [UnifiedSettingsScreen].
     */
    referralSection: (@Composable () -> Unit)? = null,
) {
    // Collection pauses while the lifecycle is below STARTED.
    val authState by authViewModel.uiState.collectAsStateWithLifecycle()
    val isScoped = localIsScoped.current
    val ownerUserId = localOwnerUserId.current
    val graph = localUiGraph.current

    val currentUser = authState.currentUser

    // Mask the account number for display. Only ACCOUNT users with a
    // non-blank last-4 value get one.
    val accountNumberMasked = currentUser
        ?.takeIf { it.accountType == AccountType.ACCOUNT }
        ?.accountNumberLast4
        ?.takeIf { it.isNotBlank() }
        ?.let { AccountNumber.maskedLast4(it) }

    // True only when a masked number is shown and a full account number is
    // stored on this device. Re-checked whenever the masked number changes.
    val canRevealAccountNumber by produceState(
        initialValue = false,
        accountNumberMasked,
    ) {
        // Nothing is masked for non-ACCOUNT users or a blank last-4, so the repository is not
        // asked and the flag stays false. Until the check finishes, the value is the initial
        // false, so reveal is hidden at first.
        value = accountNumberMasked?.let { graph.authRepository.hasStoredAccountNumber() } ?: false
    }

    // Loads the stored account number on demand and groups it for display;
    // null when the number can't be revealed.
    val onRequestAccountNumber: (suspend () -> String?)? =
        if (canRevealAccountNumber) {
            // Reads the repository only when invoked, not during composition.
            suspend {
                // A null from the repository is passed on unchanged, so grouping only runs on a
                // real number.
                graph.authRepository.lastUsedAccountNumber()?.let { AccountNumber.group(it) }
            }
        } else {
            null
        }
    val isDeletingAccount = authState.isDeletingAccount
    val deleteAccountError = authState.deleteAccountError
    val onLogout = { authViewModel.logout() }
    val onDeleteAccount: (() -> Unit) -> Unit = { onDone ->
        authViewModel.deleteAccountDetailed(onDone)
    }
    val onClearDeleteAccountError: () -> Unit = { authViewModel.clearDeleteAccountError() }
    // The web profile link and sign-in are alternatives. The link appears only when no onSignIn is
    // given.
    val onOpenWebProfile: (() -> Unit)? = if (supportsWebCabinet && onSignIn == null) {
        { authViewModel.openWebProfile("/overview") }
    } else {
        null
    }

    UnifiedSettingsScreen(
        isScopedSession = isScoped,
        ownerUserId = ownerUserId,
        accountNumber = accountNumberMasked,
        onRequestAccountNumber = onRequestAccountNumber,
        isDeletingAccount = isDeletingAccount,
        deleteAccountError = deleteAccountError,
        onLogout = onLogout,
        onDeleteAccount = onDeleteAccount,
        onClearDeleteAccountError = onClearDeleteAccountError,
        onOpenWebProfile = onOpenWebProfile,
        onNavigateToAppSettings = onNavigateToAppSettings,
        onNavigateToVpnSettings = onNavigateToVpnSettings,
        onNavigateToSupport = onNavigateToSupport,
        onOpenFamilyDevices = onOpenFamilyDevices,
        onSignIn = onSignIn,
        identitySection = referralSection,
        modifier = Modifier.fillMaxSize(),
    )
}
