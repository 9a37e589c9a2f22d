/*
 * Builds the support screen as one vertically scrolling column inside ScreenScaffold. The column
 * holds a status card, a log group, contact buttons, an About group, and finally a spacer sized by
 * dockClearance. SupportScreen reads display data from SupportScreenState and passes callbacks
 * from SupportScreenActions down to each private section. SupportHostSlots carries optional host
 * pieces: the process-log action, the rate action and the update row. A null slot simply drops its
 * row. The sections hold no state of their own and are rebuilt from their parameters on each
 * recomposition; only the scroll position is remembered.
 */
package com.brivofen.ui.support

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextDecoration
import com.brivofen.ui.components.ClickableRowParams
import com.brivofen.ui.components.ScreenScaffold
import com.brivofen.ui.components.SettingsClickableRow
import com.brivofen.ui.components.SettingsDivider
import com.brivofen.ui.components.SettingsGroup
import com.brivofen.ui.components.SettingsInfoItem
import com.brivofen.ui.components.SettingsSectionHeader
import com.brivofen.ui.components.SettingsToggleItem
import com.brivofen.ui.components.dockClearance
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.designsystem.tvFocusableRow
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.about_logs_subtitle
import com.brivofen.ui.resources.about_logs_title
import com.brivofen.ui.resources.about_rate
import com.brivofen.ui.resources.about_rate_desc
import com.brivofen.ui.resources.settings_version
import com.brivofen.ui.resources.support_contact_hint
import com.brivofen.ui.resources.support_email
import com.brivofen.ui.resources.support_logs_size_value
import com.brivofen.ui.resources.support_logs_toggle
import com.brivofen.ui.resources.support_logs_toggle_off
import com.brivofen.ui.resources.support_logs_toggle_on
import com.brivofen.ui.resources.support_logs_view
import com.brivofen.ui.resources.support_logs_what_link
import com.brivofen.ui.resources.support_section_about
import com.brivofen.ui.resources.support_section_contact
import com.brivofen.ui.resources.support_section_log
import com.brivofen.ui.resources.support_telegram_button
import com.brivofen.ui.resources.support_title
import org.jetbrains.compose.resources.stringResource

/**
 * The support screen body: connection status, log section (toggle / view /
 * optional process logs), contact buttons, About (rate / update row /
 * version), and the bottom dock clearance.
 */
@Composable
fun SupportScreen(
    state: SupportScreenState,
    actions: SupportScreenActions,
    slots: SupportHostSlots,
    modifier: Modifier = Modifier,
) {
    // The scaffold's padding is applied before verticalScroll, so the scrolling region itself sits
    // inside that padding instead of its content scrolling under it.
    ScreenScaffold(
        title = stringResource(Res.string.support_title),
        modifier = modifier,
        onBack = actions.onBack,
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The card's contact action reuses onEmail, the same callback as the email button in
            // ContactSection, so both lead to one handler.
            SupportStatusCard(
                connectionState = state.connectionState,
                lastError = state.lastError,
                onContact = actions.onEmail,
                modifier = Modifier.padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm),
            )
            // The process-log callback comes from the host slots rather than from actions because
            // it may be null, which hides its row.
            LogSection(state, actions, slots.onOpenProcessLogs)
            ContactSection(actions)
            // AboutSection takes only the version string and the two nullable host slots, not the
            // whole state.
            AboutSection(state.versionName, slots.onRateApp, slots.updateRow)
            // Bottom scroll inset so the last row clears the bottom dock.
            Spacer(Modifier.height(dockClearance()))
        }
    }
}

/**
 * The toggle is always shown. The view row needs a non-empty journal, and the process-log row
 * needs a host callback. Each optional row is preceded by its own divider, so dividers appear only
 * between rows that exist. The explanatory link sits below the group, outside it.
 */
@Composable
private fun LogSection(
    state: SupportScreenState,
    actions: SupportScreenActions,
    onOpenProcessLogs: (() -> Unit)?,
) {
    SettingsSectionHeader(stringResource(Res.string.support_section_log))
    SettingsGroup {
        // The subtitle and checked both read loggingEnabled, so they always agree. Flipping the
        // switch only calls onToggleLogging; the shown state changes once the caller supplies new
        // state.
        SettingsToggleItem(
            title = stringResource(Res.string.support_logs_toggle),
            subtitle = stringResource(
                if (state.loggingEnabled) Res.string.support_logs_toggle_on
                else Res.string.support_logs_toggle_off,
            ),
            checked = state.loggingEnabled,
            onCheckedChange = actions.onToggleLogging,
        )
        // An empty journal hides this row even while logging is on. The subtitle passes the
        // formatted byte size and then the entry count as format arguments, in that order. For
        // example, a journal with 3 entries supplies 3 as the second argument.
        if (state.journal.entries.isNotEmpty()) {
            SettingsDivider()
            SettingsClickableRow(
                ClickableRowParams(
                    title = stringResource(Res.string.support_logs_view),
                    onClick = actions.onViewLog,
                    subtitle = stringResource(
                        Res.string.support_logs_size_value,
                        formatSize(state.journal.sizeBytes),
                        state.journal.entries.size,
                    ),
                ),
            )
        }
        if (onOpenProcessLogs != null) {
            SettingsDivider()
            SettingsClickableRow(
                ClickableRowParams(
                    title = stringResource(Res.string.about_logs_title),
                    onClick = onOpenProcessLogs,
                    subtitle = stringResource(Res.string.about_logs_subtitle),
                ),
            )
        }
    }
    TextLink(stringResource(Res.string.support_logs_what_link), actions.onExplainLog)
}

@Composable
private fun ContactSection(actions: SupportScreenActions) {
    SettingsSectionHeader(stringResource(Res.string.support_section_contact))
    Column(
        modifier = Modifier.padding(horizontal = VpnSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
    ) {
        // Email is the primary large button; Telegram uses the Secondary style so it ranks below
        // it visually.
        VpnButton(
            text = stringResource(Res.string.support_email),
            onClick = actions.onEmail,
            size = VpnButtonSize.Lg,
        )
        VpnButton(
            text = stringResource(Res.string.support_telegram_button),
            onClick = actions.onTelegram,
            size = VpnButtonSize.Lg,
            style = VpnButtonStyle.Secondary,
        )
        Text(
            text = stringResource(Res.string.support_contact_hint),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Rows appear in the order rate, update, version. Each optional row adds a divider after itself,
 * so the version item, which is always present, closes the group without a trailing divider.
 */
@Composable
private fun AboutSection(
    versionName: String,
    onRateApp: (() -> Unit)?,
    updateRow: (@Composable () -> Unit)?,
) {
    SettingsSectionHeader(stringResource(Res.string.support_section_about))
    SettingsGroup {
        // The rate row is shown only when the host supplies a rate action.
        if (onRateApp != null) {
            SettingsClickableRow(
                ClickableRowParams(
                    title = stringResource(Res.string.about_rate),
                    onClick = onRateApp,
                    subtitle = stringResource(Res.string.about_rate_desc),
                ),
            )
            SettingsDivider()
        }
        // [updateRow] is provided by the host; nothing is shown when it is null.
        if (updateRow != null) {
            // The host composable is called directly inside the group, so its layout follows the
            // group's column.
            updateRow()
            SettingsDivider()
        }
        SettingsInfoItem(stringResource(Res.string.settings_version), versionName)
    }
}

/**
 * Modifier order matters here. The outer padding lies outside the focus and click area, so it
 * spaces the link from its neighbours without being clickable. The inner padding enlarges the
 * touch and focus target around the text.
 */
@Composable
private fun TextLink(text: String, onClick: () -> Unit) {
    Text(
        text = text,
        modifier = Modifier
            .padding(horizontal = VpnSpacing.sm, vertical = VpnSpacing.xs)
            .tvFocusableRow()
            .clickable(onClick = onClick)
            .padding(horizontal = VpnSpacing.sm, vertical = VpnSpacing.sm),
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        textDecoration = TextDecoration.Underline,
    )
}
