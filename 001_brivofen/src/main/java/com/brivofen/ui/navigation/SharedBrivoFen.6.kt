/*
 * Holds the App Settings overlay, a full-screen pairing backdrop, a rate-app action builder and
 * one-line readers and writers for Compose state. The settings overlay passes a PlatformShell's
 * optional hooks into AppSettingsScreen and keeps a saved flag that decides whether the shell's
 * language sheet is drawn. The state helpers return or assign state.value when called, so a
 * composable that calls a reader recomposes when that value changes.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.auth.AuthUiState
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.install.PairingStep
import com.brivofen.ui.settings.AppSettingsScreen
import com.brivofen.ui.settings.SharedSettingsViewModel

/**
 * Renders the full-screen App Settings overlay: the settings screen itself plus, when
 * this shell provides one, the platform language-picker sheet on top. Without a
 * language sheet, the language row calls the shell's language settings handler instead.
 */
@Composable
private fun AppSettingsOverlay(
    shell: PlatformShell,
    themeOption: ThemeOption,
    onThemeSelected: (ThemeOption) -> Unit,
    settingsViewModel: SharedSettingsViewModel,
    onBack: () -> Unit,
) {
    // rememberSaveable keeps the open flag across configuration changes, so the sheet is still
    // open after the screen is rotated.
    val showLanguageSheet = rememberSaveable { mutableStateOf(false) }
    // The gate factory is invoked each time this overlay composes; if the shell has no factory,
    // AppSettingsScreen gets null.
    val biometricGate = shell.appSettingsBiometricGate?.invoke()
    val languageLabel = shell.languageLabel()
    // A shell sheet takes priority over the settings handler; if the shell has neither, the click
    // does nothing because the safe call skips null.
    val onLanguageClick: () -> Unit = {
        if (shell.languageSheet != null) setLanguageSheetShown(showLanguageSheet, true)
        else shell.openLanguageSettings?.invoke()
    }
    AppSettingsScreen(
        themeOption = themeOption,
        onThemeSelected = onThemeSelected,
        onBack = onBack,
        languageLabel = languageLabel,
        onOpenLanguageSettings = onLanguageClick,
        viewModel = settingsViewModel,
        biometricGate = biometricGate,
        modifier = Modifier.fillMaxSize(),
        onOpenWidgetCatalog = shell.onAddWidget,
        menuBarExtraRow = shell.menuBarExtraRow,
    )
    // The flag is only set when a sheet exists, and the dismiss lambda clears it, so the sheet
    // leaves composition on the next recomposition.
    if (isLanguageSheetShown(showLanguageSheet)) {
        shell.languageSheet?.invoke { setLanguageSheetShown(showLanguageSheet, false) }
    }
}

/**
 * Returns null when there is no prompter or it cannot open the store listing, so callers get no
 * action; otherwise the lambda captures the prompter checked here.
 */
private fun rateAppAction(graph: UiGraph): (() -> Unit)? {
    val prompter = graph.reviewPrompter?.takeIf { it.canOpenStoreListing } ?: return null
    return { prompter.openStoreListing() }
}

@Composable
private fun PairingOverlay(
    background: Color,
    content: @Composable () -> Unit,
) {
    // Paints the given color over the whole screen and pins content to the top-start corner,
    // covering whatever lies beneath.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(background),
        contentAlignment = Alignment.TopStart,
    ) {
        content()
    }
}

// Readers and writers for state delegates used by the root, the in-app notice layer
// and the VPN navigation host.

private fun sharedBrivoFenRootIsInsideApp(state: State<Boolean>): Boolean = state.value

/**
 * Unlike the other helpers this reader is internal, so other files in the module can call it.
 */
internal fun sharedBrivoFenRootThemeOption(state: State<ThemeOption>): ThemeOption = state.value

private fun sharedBrivoFenRootIsScoped(state: State<Boolean>): Boolean = state.value

private fun sharedBrivoFenRootOwnerUserId(state: State<Long?>): Long? = state.value

private fun sharedBrivoFenRootIsAppLocked(state: State<Boolean>): Boolean = state.value

private fun sharedBrivoFenRootPaymentsOffered(state: State<Boolean>): Boolean = state.value

private fun inAppNoticeLayerIsLoggedIn(state: State<Boolean>): Boolean = state.value

private fun inAppNoticeLayerIsNoticePaywallShown(state: MutableState<Boolean>): Boolean = state.value

/**
 * Writing the value makes composables that read this flag recompose.
 */
private fun inAppNoticeLayerSetNoticePaywallShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun vpnNavHostAuthUiState(state: State<AuthUiState>): AuthUiState = state.value

private fun vpnNavHostPairingStep(state: State<PairingStep>): PairingStep = state.value

private fun vpnNavHostIsLoggedIn(state: State<Boolean>): Boolean = state.value

private fun vpnNavHostIsTokenCacheReady(state: State<Boolean>): Boolean = state.value

private fun vpnNavHostIsAuthCheckInProgress(state: State<Boolean>): Boolean = state.value

private fun vpnNavHostIsAppLocked(state: State<Boolean>): Boolean = state.value
