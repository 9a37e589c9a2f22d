/*
 * Builds the app settings screen from state the caller passes in and from flows in
 * SharedSettingsViewModel, and sends every user action back through callbacks or view-model
 * methods. The appearance group always has the theme toggle and the language row; the widget,
 * haptics and extra rows appear only when their parameters are non-null. The security group
 * appears only when a biometric gate exists. Biometric changes go through the view model, which
 * raises a confirmation flag; an effect here runs the gate prompt and reports the outcome back.
 */
package com.brivofen.ui.settings

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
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
import com.brivofen.ui.navigation.AddWidgetEntry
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
import com.brivofen.ui.resources.settings_haptics
import com.brivofen.ui.resources.settings_haptics_desc
import com.brivofen.ui.resources.settings_language
import com.brivofen.ui.settings.widgetguide.WidgetGuideDialog
import org.jetbrains.compose.resources.stringResource

/**
 * App-wide settings screen (theme, language, widget, haptics, security).
 *
 * @param biometricGate gate used to confirm biometric changes; null hides the security section.
 * @param addWidget optional "add widget" control:
 *   - AddWidgetEntry.RequestPin runs its request.
 *   - AddWidgetEntry.ShowInstructions shows the widget guide dialog.
 *   - null hides the row entirely.
 */
@Composable
internal fun AppSettingsScreen(
    themeOption: ThemeOption,
    onThemeSelected: (ThemeOption) -> Unit,
    onBack: () -> Unit,
    languageLabel: String,
    onLanguageClick: () -> Unit,
    settingsViewModel: SharedSettingsViewModel,
    biometricGate: BiometricGate?,
    modifier: Modifier = Modifier,
    addWidget: AddWidgetEntry? = null,
    menuBarExtraRow: (@Composable () -> Unit)? = null,
    haptics: HapticsSetting? = null,
) {
    // Saveable so the guide dialog stays open across configuration changes; it is read at the
    // bottom of the function, outside the scaffold.
    var showWidgetInstructions by rememberSaveable { mutableStateOf(false) }
    val biometricSettings by settingsViewModel.biometricSettings.collectAsStateWithLifecycle()
    // While this flag is true, the effect below shows the biometric prompt.
    val showBiometricConfirmation by settingsViewModel.showBiometricConfirmation.collectAsStateWithLifecycle()
    // Keyed on the gate instance, so availability is checked again only when a different gate is
    // passed; a null gate gives false.
    val isBiometricAvailable = remember(biometricGate) { biometricGate?.isAvailable() == true }
    // Resolved here because stringResource is composable and cannot be called inside the
    // LaunchedEffect coroutine.
    val biometricTitle = stringResource(Res.string.profile_biometric)

    // Trigger biometric confirmation when ViewModel requests it.
    // Without a gate nothing is confirmed.
    LaunchedEffect(showBiometricConfirmation) {
        // The effect restarts each time the flag changes, so only a change to true leads to a
        // prompt.
        if (!showBiometricConfirmation) return@LaunchedEffect
        val gate = biometricGate ?: return@LaunchedEffect
        val success = gate.confirm(biometricTitle)
        // Exactly one of the two callbacks runs per prompt, so the view model always learns the
        // outcome.
        if (success) settingsViewModel.onBiometricConfirmationSuccess()
        else settingsViewModel.onBiometricConfirmationCancel()
    }

    // Padding is applied before verticalScroll, so the scrolling content stays inside the
    // scaffold's insets.
    ScreenScaffold(
        title = stringResource(Res.string.settings_app),
        modifier = modifier,
        onBack = onBack,
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState()),
        ) {
            SettingsSectionHeader(title = stringResource(Res.string.settings_appearance))
            SettingsGroup {
                // The switch shows the theme in effect, not the stored option. For example, SYSTEM
                // on a dark device shows as on, and switching it off stores LIGHT, so this toggle
                // can never select SYSTEM again.
                val isDark = when (themeOption) {
                    ThemeOption.LIGHT -> false
                    ThemeOption.DARK -> true
                    ThemeOption.SYSTEM -> isSystemInDarkTheme()
                }
                SettingsToggleItem(
                    title = stringResource(Res.string.settings_dark_theme),
                    description = if (isDark) {
                        stringResource(Res.string.settings_dark_theme_on)
                    } else {
                        stringResource(Res.string.settings_dark_theme_off)
                    },
                    isChecked = isDark,
                    onCheckedChange = { checked ->
                        onThemeSelected(if (checked) ThemeOption.DARK else ThemeOption.LIGHT)
                    },
                )
                SettingsDivider()
                SettingsClickableRow(
                    ClickableRowParams(
                        title = stringResource(Res.string.settings_language),
                        onClick = onLanguageClick,
                        subtitle = languageLabel,
                    )
                )

                // Each optional row adds its own leading divider, so dividers appear only between
                // rows that are actually shown.
                if (addWidget != null) {
                    SettingsDivider()
                    val addWidgetTitle = stringResource(Res.string.settings_add_widget)
                    val addWidgetDesc = stringResource(Res.string.settings_add_widget_desc)
                    SettingsClickableRow(
                        ClickableRowParams(
                            title = addWidgetTitle,
                            onClick = {
                                when (addWidget) {
                                    is AddWidgetEntry.RequestPin -> addWidget.request()
                                    AddWidgetEntry.ShowInstructions -> showWidgetInstructions = true
                                }
                            },
                            subtitle = addWidgetDesc,
                        )
                    )
                }

                // The haptics row has no local state: the switch shows haptics.enabled and
                // forwards changes straight to haptics.onChange.
                if (haptics != null) {
                    SettingsDivider()
                    SettingsToggleItem(
                        title = stringResource(Res.string.settings_haptics),
                        description = stringResource(Res.string.settings_haptics_desc),
                        isChecked = haptics.enabled,
                        onCheckedChange = haptics.onChange,
                    )
                }

                // The caller's extra row is drawn last inside the appearance group, after its own
                // divider.
                if (menuBarExtraRow != null) {
                    SettingsDivider()
                    menuBarExtraRow()
                }
            }

            // With no gate, the security section is omitted, and the confirmation effect above
            // also does nothing.
            if (biometricGate != null) {
                SettingsSectionHeader(title = stringResource(Res.string.profile_security))
                SettingsGroup {
                    // When biometrics are unavailable, the toggle is disabled and shows the
                    // unavailable text, but it still displays the stored enabled state.
                    SettingsToggleItem(
                        title = stringResource(Res.string.profile_biometric),
                        description = if (isBiometricAvailable) {
                            stringResource(Res.string.profile_biometric_desc)
                        } else {
                            stringResource(Res.string.profile_biometric_unavailable)
                        },
                        isChecked = biometricSettings.isBiometricEnabled,
                        onCheckedChange = { checked ->
                            settingsViewModel.toggleBiometric(enabled = checked)
                        },
                        enabled = isBiometricAvailable,
                    )
                }
            }

            // The bottom spacer lets the last group scroll clear of the dock.
            Spacer(Modifier.height(dockClearance()))
        }
    }

    // The dialog sits outside the scaffold so it draws over the whole screen; dismissing it clears
    // the saved flag.
    if (showWidgetInstructions) {
        WidgetGuideDialog(onDismiss = { showWidgetInstructions = false })
    }
}
