/*
 * Shows one settings screen for DNS that switches between three pages: an overview, a custom DNS
 * form and a vault DNS toggle. The current page lives in saveable local state. Custom DNS settings
 * and the vault flag come from the shared settings view model as lifecycle-aware state. Custom
 * DNS, when enabled, shows as active in place of vault DNS and locks the vault toggle. The custom
 * page hands the saved settings to a local form, which validates and normalizes the address and
 * saves through the view model's suspend call. The form shows a notice when that call reports
 * failure.
 */
package com.brivofen.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.settings.CustomDnsAddress
import com.brivofen.data.settings.CustomDnsSettings
import com.brivofen.ui.components.ClickableRowParams
import com.brivofen.ui.components.ScreenScaffold
import com.brivofen.ui.components.SettingsClickableRow
import com.brivofen.ui.components.SettingsDivider
import com.brivofen.ui.components.SettingsGroup
import com.brivofen.ui.components.SettingsInfoCallout
import com.brivofen.ui.components.SettingsSectionHeader
import com.brivofen.ui.components.SettingsToggleItem
import com.brivofen.ui.components.dockClearance
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.settings_custom_dns_address
import com.brivofen.ui.resources.settings_custom_dns_desc
import com.brivofen.ui.resources.settings_custom_dns_formats
import com.brivofen.ui.resources.settings_custom_dns_invalid
import com.brivofen.ui.resources.settings_custom_dns_placeholder
import com.brivofen.ui.resources.settings_custom_dns_priority
import com.brivofen.ui.resources.settings_custom_dns_title
import com.brivofen.ui.resources.settings_dns_active
import com.brivofen.ui.resources.settings_dns_inactive
import com.brivofen.ui.resources.settings_dns_reconnect
import com.brivofen.ui.resources.settings_dns_save
import com.brivofen.ui.resources.settings_dns_save_failed
import com.brivofen.ui.resources.settings_dns_title
import com.brivofen.ui.resources.settings_vault_dns_desc
import com.brivofen.ui.resources.settings_vault_dns_title
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.stringResource

@Composable
fun DnsSettingsScreen(
    settingsViewModel: SharedSettingsViewModel,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Held with rememberSaveable, so the open sub-page survives recreation such as rotation
    // instead of falling back to the overview.
    var page by rememberSaveable { mutableStateOf(DnsPage.Overview) }
    // The custom settings are nullable, and every check below compares against true or false
    // explicitly, so a null value counts as neither enabled nor disabled.
    val custom by settingsViewModel.customDns.collectAsStateWithLifecycle()
    val vaultEnabled by settingsViewModel.vaultDnsEnabled.collectAsStateWithLifecycle()
    // Back returns to the overview first, then leaves the screen.
    val back = { if (page == DnsPage.Overview) onBack() else page = DnsPage.Overview }
    // Uses the same lambda as the scaffold's back arrow, so system back and toolbar back move
    // through the pages identically.
    BackHandler(onBack = back)
    val title =
        when (page) {
            DnsPage.Overview -> Res.string.settings_dns_title
            DnsPage.Custom -> Res.string.settings_custom_dns_title
            DnsPage.Vault -> Res.string.settings_vault_dns_title
        }
    DnsPageScaffold(stringResource(title), back, modifier) {
        when (page) {
            DnsPage.Overview -> {
                SettingsSectionHeader(stringResource(Res.string.settings_dns_title))
                SettingsGroup {
                    SettingsClickableRow(
                        ClickableRowParams(
                            title = stringResource(Res.string.settings_custom_dns_title),
                            subtitle =
                                stringResource(
                                    if (custom?.enabled == true) {
                                        Res.string.settings_dns_active
                                    } else {
                                        Res.string.settings_dns_inactive
                                    },
                                ),
                            onClick = { page = DnsPage.Custom },
                        ),
                    )
                    SettingsDivider()
                    SettingsClickableRow(
                        ClickableRowParams(
                            title = stringResource(Res.string.settings_vault_dns_title),
                            // Custom DNS takes precedence over vault DNS.
                            subtitle =
                                stringResource(
                                    if (vaultEnabled && custom?.enabled != true) {
                                        Res.string.settings_dns_active
                                    } else {
                                        Res.string.settings_dns_inactive
                                    },
                                ),
                            onClick = { page = DnsPage.Vault },
                        ),
                    )
                }
            }

            // While custom is null, this page shows no form, only the reconnect notice appended
            // after the page content.
            DnsPage.Custom ->
                custom?.let {
                    // The view model's result is passed straight back, and the form treats false
                    // as a failed save.
                    CustomDnsForm(
                        saved = it,
                        onSave = { value ->
                            settingsViewModel.saveCustomDns(value)
                        },
                    )
                }

            DnsPage.Vault -> {
                SettingsSectionHeader(stringResource(Res.string.settings_vault_dns_title))
                SettingsGroup {
                    // The toggle is usable only when custom settings exist and are explicitly
                    // disabled, so both an enabled and a null custom value lock it.
                    SettingsToggleItem(
                        title = stringResource(Res.string.settings_vault_dns_title),
                        description = stringResource(Res.string.settings_vault_dns_desc),
                        isChecked = vaultEnabled,
                        onCheckedChange = settingsViewModel::setVaultDnsEnabled,
                        enabled = custom?.enabled == false,
                    )
                }
                // Explains why the vault toggle is locked, and appears only in the case where
                // custom DNS is enabled.
                if (custom?.enabled == true) {
                    DnsNotice(stringResource(Res.string.settings_custom_dns_priority))
                }
            }
        }
        // Appended after whichever page is showing, so every page ends with the reconnect notice.
        DnsNotice(stringResource(Res.string.settings_dns_reconnect))
    }
}

@Composable
private fun DnsPageScaffold(
    title: String,
    onBack: () -> Unit,
    modifier: Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The scaffold's padding is applied before scrolling, and a bottom spacer sized by
    // dockClearance() follows the page content inside the scrolling column.
    ScreenScaffold(title = title, modifier = modifier, onBack = onBack) { padding ->
        Column(
            modifier =
                Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState()),
            content = {
                content()
                Spacer(Modifier.height(dockClearance()))
            },
        )
    }
}

@Composable
private fun DnsNotice(text: String) {
    SettingsInfoCallout(
        text = text,
        modifier = Modifier.padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm),
    )
}

/**
 * Edits local copies of the saved settings and submits them through onSave, whose false result
 * marks the save as failed.
 */
@Composable
private fun CustomDnsForm(
    saved: CustomDnsSettings,
    onSave: suspend (CustomDnsSettings) -> Boolean,
) {
    // These are seeded from saved only when first composed, so later changes to saved do not
    // overwrite what the user is editing.
    var address by rememberSaveable { mutableStateOf(saved.address) }
    var enabled by rememberSaveable { mutableStateOf(saved.enabled) }
    // Plain remember rather than rememberSaveable, so after recreation the form starts in the
    // not-saving state.
    var saving by remember { mutableStateOf(false) }
    var saveFailed by rememberSaveable { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Recomputed on every recomposition, and a null result means the text is not an accepted
    // address. It only counts as invalid while the toggle is on, so a disabled form may hold any
    // text.
    val normalized = CustomDnsAddress.normalize(address)
    val invalid = enabled && normalized == null
    // Flipping the toggle alone makes the form dirty. Otherwise the normalized address, or the
    // trimmed text when normalization fails, is compared with the saved address. For example, with
    // saved disabled and the toggle switched on, changed is true whatever the address holds.
    val changed =
        if (enabled == saved.enabled) {
            (normalized ?: address.trim()) != saved.address
        } else {
            true
        }
    SettingsSectionHeader(stringResource(Res.string.settings_custom_dns_title))
    SettingsGroup {
        // Each edit, here and in the text field, clears saveFailed so a stale failure notice
        // disappears once the user changes something.
        SettingsToggleItem(
            title = stringResource(Res.string.settings_custom_dns_title),
            description = stringResource(Res.string.settings_custom_dns_desc),
            isChecked = enabled,
            onCheckedChange = {
                enabled = it
                saveFailed = false
            },
            enabled = !saving,
        )
    }
    val unifiedShape = VpnRadius.unifiedShape
    // The error styling and message need a non-blank address, so an empty field with the toggle on
    // shows the formats hint. Save stays disabled in that case because invalid is still true.
    OutlinedTextField(
        value = address,
        onValueChange = {
            address = it
            saveFailed = false
        },
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm),
        enabled = !saving,
        label = { Text(stringResource(Res.string.settings_custom_dns_address)) },
        placeholder = { Text(stringResource(Res.string.settings_custom_dns_placeholder)) },
        singleLine = true,
        isError = invalid && address.isNotBlank(),
        supportingText = {
            Text(
                stringResource(
                    if (invalid && address.isNotBlank()) {
                        Res.string.settings_custom_dns_invalid
                    } else {
                        Res.string.settings_custom_dns_formats
                    },
                ),
            )
        },
        keyboardOptions = KeyboardOptions(autoCorrectEnabled = false, keyboardType = KeyboardType.Uri),
        shape = unifiedShape,
    )
    // Saving is set before the coroutine starts, which disables the toggle, the field and this
    // button until the call finishes and prevents a second submit.
    Button(
        onClick = {
            saving = true
            scope.launch {
                try {
                    // The stored address is the normalized form when one exists, otherwise the
                    // trimmed raw text. That fallback is only reachable while the toggle is off,
                    // since the button requires the form to be valid.
                    saveFailed =
                        !onSave(
                            CustomDnsSettings(
                                enabled = enabled,
                                address = normalized ?: address.trim(),
                            ),
                        )
                } finally {
                    // Runs in finally so the inputs are re-enabled even if onSave throws.
                    saving = false
                }
            }
        },
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm),
        enabled = changed && !invalid && !saving,
    ) {
        Text(stringResource(Res.string.settings_dns_save))
    }
    // Stays visible until the next edit or a later successful save resets saveFailed.
    if (saveFailed) {
        DnsNotice(stringResource(Res.string.settings_dns_save_failed))
    }
    // Shown on the form whatever the toggle state, so the user sees that custom DNS overrides
    // vault DNS before enabling it.
    DnsNotice(stringResource(Res.string.settings_custom_dns_priority))
}
