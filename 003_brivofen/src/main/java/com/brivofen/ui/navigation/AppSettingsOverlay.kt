/*
 * Connects the shared settings screen to per-platform hooks taken from a PlatformShell, plus
 * preferences from the UiGraph in the composition. The haptics enable flag is collected as
 * lifecycle-aware state in both the haptics factory and the overlay, so both follow the same
 * stored preference. The overlay turns nullable shell hooks into nullable screen parameters, and
 * each null hides or disables the matching feature. Optional actions are passed around as nullable
 * lambdas, where null means the action is not offered.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.haptics.ConnectionHaptics
import com.brivofen.ui.settings.AppSettingsScreen
import com.brivofen.ui.settings.HapticsSetting
import com.brivofen.ui.settings.SharedSettingsViewModel
import kotlinx.coroutines.launch

/**
 * Yields the platform haptics only when the preference is on and the shell supplies a factory;
 * otherwise it yields ConnectionHaptics.None.
 */
@Composable
internal fun rememberConnectionHaptics(
    graph: UiGraph,
    shell: PlatformShell,
): ConnectionHaptics {
    // Until the flow emits, the initial true value treats haptics as enabled.
    val enabled by graph.hapticsPreferences.enabledFlow.collectAsStateWithLifecycle(initialValue = true)
    val platform = shell.connectionHaptics?.invoke()
    // Falls back to the no-op haptics when disabled or unsupported by the platform.
    return if (!enabled || platform == null) ConnectionHaptics.None else platform
}

// ---------------------------------------------------------------------------
// App Settings Overlay — shared wrapper around AppSettingsScreen with
// platform hooks (biometric gate, language sheet) passed from the shell.
// ---------------------------------------------------------------------------

/**
 * Shared-UI host for [AppSettingsScreen]. Keeps the per-platform quirks
 * (biometrics, language selection, "add widget", menu bar row) behind the
 * [PlatformShell] extension points so the settings body itself stays shared.
 */
@Composable
internal fun AppSettingsOverlay(
    shell: PlatformShell,
    themeOption: ThemeOption,
    onThemeSelected: (ThemeOption) -> Unit,
    settingsViewModel: SharedSettingsViewModel,
    onBack: () -> Unit,
) {
    // The settings screen shows the resolved language's display name here.
    val languageLabel = shell.languageLabel()
    // Saveable, so an open language sheet stays open after activity recreation.
    var showLanguageSheet by rememberSaveable { mutableStateOf(false) }
    // The concrete gate depends on the platform, so the shared settings
    // screen only ever sees the generic
    // [com.brivofen.ui.platform.BiometricGate] interface.
    val biometricGate = shell.appSettingsBiometricGate?.invoke()

    // The haptics enable preference is read straight from the shared
    // [com.brivofen.data.settings.HapticsPreferences] flow, so a toggle
    // change anywhere is reflected here without the shell or navigation
    // having to thread it through.
    val graph = LocalUiGraph.current
    // Preference writes run in this composition-bound scope and are cancelled if the overlay
    // leaves composition.
    val scope = rememberCoroutineScope()
    val hapticsEnabled by
        graph.hapticsPreferences.enabledFlow.collectAsStateWithLifecycle(initialValue = true)

    // Optional "add widget" row; null hides the row.
    val addWidget = shell.addWidget
    // Optional "Show in menu bar" row; null hides the row.
    val menuBarExtraRow = shell.menuBarExtraRow

    // Platforms without a connection-haptics factory pass null.
    val hapticsSetting =
        if (shell.connectionHaptics != null) {
            // The switch shows the collected flow value, not local state; it only changes after
            // setEnabled persists and the flow emits again.
            HapticsSetting(
                enabled = hapticsEnabled,
                onChange = { enabled ->
                    scope.launch { graph.hapticsPreferences.setEnabled(enabled) }
                },
            )
        } else {
            null
        }

    // A shell language sheet takes precedence over opening system language settings; if both hooks
    // are null, tapping the row does nothing.
    AppSettingsScreen(
        themeOption = themeOption,
        onThemeSelected = onThemeSelected,
        onBack = onBack,
        languageLabel = languageLabel,
        onLanguageClick = {
            if (shell.languageSheet != null) {
                showLanguageSheet = true
            } else {
                shell.openLanguageSettings?.invoke()
            }
        },
        settingsViewModel = settingsViewModel,
        biometricGate = biometricGate,
        modifier = Modifier.fillMaxSize(),
        addWidget = addWidget,
        menuBarExtraRow = menuBarExtraRow,
        haptics = hapticsSetting,
    )
    // Composed after the screen so the sheet draws on top; its callback clears the flag to dismiss
    // it.
    if (showLanguageSheet) {
        shell.languageSheet?.invoke { showLanguageSheet = false }
    }
}

/**
 * Returns a store-listing action only when a review prompter exists and reports it can open the
 * listing; otherwise it returns null.
 */
internal fun rateAppAction(graph: UiGraph): (() -> Unit)? {
    val prompter = graph.reviewPrompter ?: return null
    return if (prompter.canOpenStoreListing) {
        { prompter.openStoreListing() }
    } else {
        null
    }
}
