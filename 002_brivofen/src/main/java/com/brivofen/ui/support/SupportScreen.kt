/*
 * Builds the support screen in one vertically scrolling column: a status card, then log, contact
 * and about sections. What appears comes from a state object, and every click is forwarded to a
 * lambda from either the actions holder or the host-supplied slots. Nullable slots (process logs,
 * rate app, update row) hide their rows when null. The log and about groups place dividers so that
 * none leads or trails a group, whatever rows are present. These composables keep no state of
 * their own beyond the remembered scroll position.
 */
package com.brivofen.ui.support

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.computer
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.about_logs_subtitle
import com.brivofen.ui.resources.about_logs_title
import com.brivofen.ui.resources.about_rate
import com.brivofen.ui.resources.about_rate_desc
import com.brivofen.ui.resources.settings_version
import com.brivofen.ui.resources.support_contact_hint
import com.brivofen.ui.resources.support_devices_subtitle
import com.brivofen.ui.resources.support_devices_title
import com.brivofen.ui.resources.support_email
import com.brivofen.ui.resources.support_logs_clear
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

@Composable
fun SupportScreen(
    state: SupportScreenState,
    actions: SupportScreenActions,
    slots: SupportHostSlots,
    modifier: Modifier = Modifier,
) {
    // The scaffold supplies the title bar and back handling; its innerPadding is applied before
    // verticalScroll, so the scrolling viewport itself is inset rather than the content sliding
    // under the padded area.
    ScreenScaffold(
        title = stringResource(Res.string.support_title),
        onBack = actions.onBack,
        modifier = modifier,
    ) { innerPadding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(innerPadding)
                    .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The card gets the connection state and last error, plus onEmail, so mail can be
            // started from the card as well as from the contact section below.
            SupportStatusCard(
                connectionState = state.connectionState,
                lastError = state.lastError,
                onEmail = actions.onEmail,
                modifier =
                    Modifier.padding(
                        horizontal = VpnSpacing.lg,
                        vertical = VpnSpacing.sm,
                    ),
            )

            // Log callbacks come grouped in actions.log, while the process-log opener is a
            // nullable host slot and so is passed separately.
            LogSection(state, actions.log, slots.onOpenProcessLogs)

            // canShareFiles is passed through as the flag that shows or hides the attachment hint
            // under the contact buttons.
            ContactSection(actions, state.canShareFiles)

            AboutSection(
                versionName = state.versionName,
                onSupportedDevices = actions.onSupportedDevices,
                onRateApp = slots.onRateApp,
                updateRow = slots.updateRow,
            )

            // The trailing spacer, sized by dockClearance(), adds room below the about section so
            // its last rows can be scrolled up past the bottom of the column.
            Spacer(Modifier.height(dockClearance()))
        }
    }
}

// region Log

@Composable
private fun LogSection(
    state: SupportScreenState,
    actions: SupportLogSectionActions,
    onOpenProcessLogs: (() -> Unit)?,
) {
    // The clear row is only offered when there is something to clear or open.
    val hasLogActions = onOpenProcessLogs != null || state.journal.entries.isNotEmpty()

    // Rows below are conditional, but the toggle is always present, so the group is never empty.
    SettingsSectionHeader(stringResource(Res.string.support_section_log))
    SettingsGroup {
        // The description string follows the current loggingEnabled value, and the switch reports
        // changes through onToggleLogging without changing state itself.
        SettingsToggleItem(
            title = stringResource(Res.string.support_logs_toggle),
            description =
                stringResource(
                    if (state.loggingEnabled) {
                        Res.string.support_logs_toggle_on
                    } else {
                        Res.string.support_logs_toggle_off
                    },
                ),
            isChecked = state.loggingEnabled,
            onCheckedChange = actions.onToggleLogging,
        )
        // The view row needs at least one journal entry; its subtitle fills the format with the
        // formatted byte size and the entry count, e.g. formatSize(sizeBytes) and 3 for a
        // three-entry journal.
        if (state.journal.entries.isNotEmpty()) {
            // Each optional row draws its divider before itself, so the group never ends with a
            // stray divider whichever rows are shown.
            SettingsDivider()
            SettingsClickableRow(
                ClickableRowParams(
                    title = stringResource(Res.string.support_logs_view),
                    onClick = actions.onViewLog,
                    subtitle =
                        stringResource(
                            Res.string.support_logs_size_value,
                            formatSize(state.journal.sizeBytes),
                            state.journal.entries.size,
                        ),
                ),
            )
        }
        // The host decides whether process logs exist by passing null or a callback; this row has
        // no chevron.
        if (onOpenProcessLogs != null) {
            SettingsDivider()
            SettingsClickableRow(
                ClickableRowParams(
                    title = stringResource(Res.string.about_logs_title),
                    onClick = onOpenProcessLogs,
                    subtitle = stringResource(Res.string.about_logs_subtitle),
                    showChevron = false,
                ),
            )
        }
        // The clear row uses the error-container text colour and no chevron; when neither a
        // journal nor a process-log opener exists it is left out.
        if (hasLogActions) {
            SettingsDivider()
            SettingsClickableRow(
                ClickableRowParams(
                    title = stringResource(Res.string.support_logs_clear),
                    onClick = actions.onClearLog,
                    textColor = MaterialTheme.colorScheme.onErrorContainer,
                    showChevron = false,
                ),
            )
        }
    }
    // The explanation link sits below the group, outside SettingsGroup, and is shown even when the
    // group holds only the toggle.
    TextLink(
        text = stringResource(Res.string.support_logs_what_link),
        onClick = actions.onExplainLog,
    )
}

// endregion

// region Contact

@Composable
private fun ContactSection(
    actions: SupportScreenActions,
    showsAttachmentHint: Boolean,
) {
    SettingsSectionHeader(stringResource(Res.string.support_section_contact))
    Column(
        modifier = Modifier.padding(horizontal = VpnSpacing.lg),
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
    ) {
        // The email and messenger buttons share size and full width; only the style marks the
        // second one as secondary.
        VpnButton(
            text = stringResource(Res.string.support_email),
            onClick = actions.onEmail,
            size = VpnButtonSize.Lg,
            fullWidth = true,
        )
        VpnButton(
            text = stringResource(Res.string.support_telegram_button),
            onClick = actions.onTelegram,
            style = VpnButtonStyle.Secondary,
            size = VpnButtonSize.Lg,
            fullWidth = true,
        )
        // The hint is shown only when the caller passes true, which SupportScreen takes from
        // state.canShareFiles.
        if (showsAttachmentHint) {
            Text(
                text = stringResource(Res.string.support_contact_hint),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

// endregion

// region About

@Composable
private fun AboutSection(
    versionName: String,
    onSupportedDevices: () -> Unit,
    onRateApp: (() -> Unit)?,
    updateRow: (@Composable () -> Unit)?,
) {
    SettingsSectionHeader(stringResource(Res.string.support_section_about))
    SettingsGroup {
        SettingsClickableRow(
            ClickableRowParams(
                title = stringResource(Res.string.support_devices_title),
                onClick = onSupportedDevices,
                icon = HugeIcons.computer,
                subtitle = stringResource(Res.string.support_devices_subtitle),
            ),
        )
        // This divider is unconditional because the version row always follows; each optional row
        // below adds its own trailing divider instead.
        SettingsDivider()
        if (onRateApp != null) {
            SettingsClickableRow(
                ClickableRowParams(
                    title = stringResource(Res.string.about_rate),
                    onClick = onRateApp,
                    subtitle = stringResource(Res.string.about_rate_desc),
                    showChevron = false,
                ),
            )
            SettingsDivider()
        }
        // updateRow is an opaque composable slot rendered as the host supplies it, followed by a
        // divider before the version.
        if (updateRow != null) {
            updateRow()
            SettingsDivider()
        }
        // The version row is always last and has no divider after it.
        SettingsInfoItem(
            title = stringResource(Res.string.settings_version),
            value = versionName,
        )
    }
}

// endregion

@Composable
private fun TextLink(
    text: String,
    onClick: () -> Unit,
) {
    // Modifier order matters: the outer padding lies outside the focus and click area, while the
    // inner padding lies inside it, so the touch target is larger than the text itself.
    Text(
        text = text,
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.primary,
        modifier =
            Modifier
                .padding(horizontal = VpnSpacing.sm, vertical = VpnSpacing.xs)
                .tvFocusableRow()
                .clickable { onClick() }
                .padding(horizontal = VpnSpacing.sm, vertical = VpnSpacing.sm),
        textDecoration = TextDecoration.Underline,
    )
}
