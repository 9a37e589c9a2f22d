/*
 * Builds pieces of the app's root navigation UI: an app settings overlay wired to a PlatformShell,
 * a full-screen pairing overlay, an optional rate-app action, and small helpers that read or write
 * Compose State values. The settings overlay takes the biometric gate, language handling, widget
 * and menu-bar options from the shell, and keeps its own flag for the language sheet. The State
 * helpers only unwrap `.value`, so a composable that calls them during composition recomposes when
 * that state changes.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.brivofen.data.billing.PurchaseChannel
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.AuthUiState
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.install.PairingStep
import com.brivofen.ui.platform.BiometricGate
import com.brivofen.ui.settings.AppSettingsScreen
import com.brivofen.ui.settings.SharedSettingsViewModel

/**
 * App settings screen for the given [shell]. Tapping the language row opens the shell's
 * language sheet when it has one, otherwise the shell's language settings.
 */
@Composable
private fun AppSettingsOverlay(
    shell: PlatformShell,
    themeOption: ThemeOption,
    onThemeSelected: (ThemeOption) -> Unit,
    settingsViewModel: SharedSettingsViewModel,
    onBack: () -> Unit,
) {
    // rememberSaveable keeps the sheet open across configuration changes and activity recreation,
    // not just across recompositions.
    var showLanguageSheet by rememberSaveable { mutableStateOf(false) }
    // The shell's gate factory runs again on each recomposition; the gate is null when the shell
    // supplies no factory.
    val biometricGate: BiometricGate? = shell.appSettingsBiometricGate?.invoke()
    AppSettingsScreen(
        themeOption,
        onThemeSelected,
        onBack,
        shell.languageLabel(),
        {
            // If the shell has neither a sheet nor openLanguageSettings, tapping the language row
            // does nothing.
            if (shell.languageSheet != null) {
                showLanguageSheet = true
            } else {
                shell.openLanguageSettings?.invoke()
            }
        },
        settingsViewModel,
        biometricGate,
        Modifier.fillMaxSize(),
        shell.onAddWidget,
        shell.menuBarExtraRow,
    )
    if (showLanguageSheet) {
        // The sheet gets a dismiss callback that clears the flag, so the next recomposition drops
        // the sheet.
        shell.languageSheet?.invoke { showLanguageSheet = false }
    }
}

// Null when there is no review prompter or it can't open the store listing.
private fun rateAppAction(graph: UiGraph): (() -> Unit)? {
    val rp = graph.reviewPrompter ?: return null
    // canOpenStoreListing is read only once, when the action is built, and the returned lambda
    // does not check it again.
    val canOpen = rp.canOpenStoreListing
    return if (!canOpen) {
        null
    } else {
        { rp.openStoreListing() }
    }
}

// Full-screen box on the given background color that hosts the pairing content.
@Composable
private fun PairingOverlay(
    background: Color,
    content: @Composable () -> Unit,
) {
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(background),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

private fun sharedBrivoFenRootIsInsideApp(isInsideApp: State<Boolean>): Boolean = isInsideApp.value

private fun sharedBrivoFenRootThemeOption(themeOption: State<ThemeOption?>): ThemeOption? = themeOption.value

private fun sharedBrivoFenRootIsScoped(isScoped: State<Boolean>): Boolean = isScoped.value

private fun sharedBrivoFenRootOwnerUserId(ownerUserId: State<Long?>): Long? = ownerUserId.value

private fun sharedBrivoFenRootIsAppLocked(isAppLocked: State<Boolean>): Boolean = isAppLocked.value

private fun sharedBrivoFenRootPurchaseChannel(purchaseChannel: State<PurchaseChannel?>): PurchaseChannel? = purchaseChannel.value

private fun inAppNoticeLayerIsLoggedIn(isLoggedIn: State<Boolean>): Boolean = isLoggedIn.value

/**
 * Paired with the setter below so that callers share one MutableState for the notice paywall flag.
 */
private fun inAppNoticeLayerShowNoticePaywall(showNoticePaywall: MutableState<Boolean>): Boolean = showNoticePaywall.value

private fun inAppNoticeLayerSetShowNoticePaywall(
    showNoticePaywall: MutableState<Boolean>,
    value: Boolean,
) {
    // Writing the MutableState recomposes every composable that read it through the getter above.
    showNoticePaywall.value = value
}

private fun vpnNavHostAuthUiState(authUiState: State<AuthUiState?>): AuthUiState? = authUiState.value

private fun vpnNavHostPairingStep(pairingStep: State<PairingStep?>): PairingStep? = pairingStep.value
