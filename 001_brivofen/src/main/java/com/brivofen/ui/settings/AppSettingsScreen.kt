/*
 * Renders a scrollable settings screen inside ScreenScaffold. It has an appearance group
 * (dark-theme switch, language row, an optional widget row and an optional extra row) and, only
 * when a BiometricGate is passed, a security group with a biometric switch. Theme and language
 * actions go straight out through the caller's callbacks, while the biometric switch is routed to
 * SharedSettingsViewModel. Whenever the view model raises showBiometricConfirmation, a
 * LaunchedEffect asks the gate to confirm and reports the outcome back through the view model's
 * success or cancel method.
 */
package com.brivofen.ui.settings

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.components.ClickableRowParams
import com.brivofen.ui.components.ScreenScaffold
import com.brivofen.ui.components.SettingsClickableRow
import com.brivofen.ui.components.SettingsDivider
import com.brivofen.ui.components.SettingsGroup
import com.brivofen.ui.components.SettingsSectionHeader
import com.brivofen.ui.components.SettingsToggleItem
import com.brivofen.ui.components.dockClearance
import com.brivofen.ui.platform.BiometricGate
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.profile_biometric
import com.brivofen.ui.resources.profile_biometric_desc
import com.brivofen.ui.resources.profile_biometric_unavailable
import com.brivofen.ui.resources.profile_security
import com.brivofen.ui.resources.settings_add_widget
import com.brivofen.ui.resources.settings_add_widget_desc
import com.brivofen.ui.resources.settings_app
import com.brivofen.ui.resources.settings_appearance
import com.brivofen.ui.resources.settings_dark_theme
import com.brivofen.ui.resources.settings_dark_theme_off
import com.brivofen.ui.resources.settings_dark_theme_on
import com.brivofen.ui.resources.settings_language
import org.jetbrains.compose.resources.stringResource

/**
 * Shared App-Settings Screen (Theme + Language + Biometric).
 *
 * Biometric-spezifische Logik wird ueber optionale Parameter injiziert.
 *
 * @param themeOption Aktuelles Theme
 * @param onThemeSelected Theme-Wechsel Callback
 * @param onBack Zurueck-Navigation
 * @param languageLabel Anzeigename der aktuellen Sprache
 * @param onLanguageClick Callback fuer Sprache-Dialog
 * @param biometricGate Optionaler BiometricGate (null = Biometric-Section ausblenden)
 * @param settingsViewModel ViewModel fuer Biometric-State
 * @param onAddWidget Optionaler Callback zum Hinzufuegen eines Widgets (null = ausblenden)
 * @param menuBarExtraRow Optionale zusaetzliche Zeile am Ende der Appearance-Gruppe (null = ausblenden)
 */
@Composable
fun AppSettingsScreen(
    themeOption: ThemeOption,
    onThemeSelected: (ThemeOption) -> Unit,
    onBack: () -> Unit,
    languageLabel: String,
    onLanguageClick: () -> Unit,
    settingsViewModel: SharedSettingsViewModel,
    biometricGate: BiometricGate?,
    modifier: Modifier = Modifier,
    onAddWidget: (() -> Unit)? = null,
    menuBarExtraRow: (@Composable () -> Unit)? = null
) {
    // Both flows are collected lifecycle-aware, so updates are only gathered while the lifecycle
    // is at least STARTED.
    val biometricSettings by settingsViewModel.biometricSettings.collectAsStateWithLifecycle()
    val showBiometricConfirmation by settingsViewModel.showBiometricConfirmation.collectAsStateWithLifecycle()
    // Keyed on the gate instance, so availability is checked once per gate rather than on every
    // recomposition; a null gate yields false.
    val isBiometricAvailable = remember(biometricGate) {
        biometricGate?.isAvailable() ?: false
    }

    // Resolved here because stringResource is composable and cannot be called inside the effect's
    // coroutine.
    val biometricTitle = stringResource(Res.string.profile_biometric)
    // The effect restarts each time the flag changes. If the flag drops to false while confirm is
    // still suspended, that coroutine is cancelled and neither outcome is reported.
    LaunchedEffect(showBiometricConfirmation) {
        if (showBiometricConfirmation) {
            // Without a gate the effect returns early, so neither onBiometricConfirmationSuccess
            // nor onBiometricConfirmationCancel is called.
            val gate = biometricGate ?: return@LaunchedEffect
            // Suspends until the prompt resolves; any false result, including a dismissed prompt,
            // takes the cancel path.
            val confirmed = gate.confirm(biometricTitle)
            if (confirmed) {
                settingsViewModel.onBiometricConfirmationSuccess()
            } else {
                settingsViewModel.onBiometricConfirmationCancel()
            }
        }
    }

    ScreenScaffold(
        title = stringResource(Res.string.settings_app),
        modifier = modifier,
        onNavigateBack = onBack
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
        ) {
            // === Appearance ===
            SettingsSectionHeader(title = stringResource(Res.string.settings_appearance))

            SettingsGroup {
                // The switch shows the effective theme. For example, SYSTEM on a device in dark
                // mode gives true, so the switch appears on.
                val isDarkTheme = when (themeOption) {
                    ThemeOption.LIGHT -> false
                    ThemeOption.DARK -> true
                    ThemeOption.SYSTEM -> isSystemInDarkTheme()
                }

                // A change always stores an explicit DARK or LIGHT, so SYSTEM cannot be chosen
                // from this switch. For example, SYSTEM on a dark device switched off becomes
                // LIGHT.
                SettingsToggleItem(
                    title = stringResource(Res.string.settings_dark_theme),
                    description = if (isDarkTheme) stringResource(Res.string.settings_dark_theme_on) else stringResource(Res.string.settings_dark_theme_off),
                    checked = isDarkTheme,
                    onCheckedChange = { checked ->
                        val newOption = if (checked) ThemeOption.DARK else ThemeOption.LIGHT
                        onThemeSelected(newOption)
                    }
                )

                SettingsDivider()

                SettingsClickableRow(
                    ClickableRowParams(
                        title = stringResource(Res.string.settings_language),
                        onClick = onLanguageClick,
                        value = languageLabel
                    )
                )

                // Each optional row brings its own preceding divider, so dividers only ever sit
                // between rows and none dangles at the group's end.
                if (onAddWidget != null) {
                    SettingsDivider()

                    SettingsClickableRow(
                        ClickableRowParams(
                            title = stringResource(Res.string.settings_add_widget),
                            onClick = onAddWidget,
                            value = stringResource(Res.string.settings_add_widget_desc)
                        )
                    )
                }

                if (menuBarExtraRow != null) {
                    SettingsDivider()
                    menuBarExtraRow()
                }
            }

            // === Security (nur wenn biometricGate vorhanden) ===
            if (biometricGate != null) {
                SettingsSectionHeader(title = stringResource(Res.string.profile_security))

                SettingsGroup {
                    // The switch still shows the stored setting when biometrics are unavailable,
                    // but enabled = false blocks interaction, so toggleBiometric is only reached
                    // on an available gate.
                    SettingsToggleItem(
                        title = stringResource(Res.string.profile_biometric),
                        description = if (isBiometricAvailable)
                            stringResource(Res.string.profile_biometric_desc)
                        else
                            stringResource(Res.string.profile_biometric_unavailable),
                        checked = biometricSettings.isBiometricEnabled,
                        onCheckedChange = { enabled ->
                            settingsViewModel.toggleBiometric(enabled)
                        },
                        enabled = isBiometricAvailable
                    )
                }
            }

            // Pads the end of the scroll content by the dock's clearance so the last group can
            // scroll out from under it.
            Spacer(Modifier.height(dockClearance()))
        }
    }
}
