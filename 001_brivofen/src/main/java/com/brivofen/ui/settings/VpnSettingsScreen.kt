/*
 * Builds the VPN settings screen from the state that SharedSettingsViewModel exposes, and sends
 * every user change straight back to that view model. The protocol preference, tunnel status,
 * vault DNS flag, auto-connect settings and ruleset health are collected as lifecycle-aware state,
 * so the screen recomposes whenever any of them changes. The screen owns only two local flags, one
 * for each bottom sheet. A row's click sets its flag, and the sheet is composed after the scaffold
 * while the flag is true. Several rows and notices appear only under certain conditions: the
 * auto-connect toggles, the kill-switch row, the split-tunneling row on non-TV devices, the
 * reconnect callout while a tunnel is up, and two notice callouts.
 */
package com.brivofen.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.settings.ProtocolPreference
import com.brivofen.ui.components.ClickableRowParams
import com.brivofen.ui.components.ScreenScaffold
import com.brivofen.ui.components.SettingsClickableRow
import com.brivofen.ui.components.SettingsDivider
import com.brivofen.ui.components.SettingsGroup
import com.brivofen.ui.components.SettingsInfoCallout
import com.brivofen.ui.components.SettingsSectionHeader
import com.brivofen.ui.components.SettingsToggleItem
import com.brivofen.ui.components.dockClearance
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.desktop_proxy_mode_notice
import com.brivofen.ui.resources.network_protocol_row_title
import com.brivofen.ui.resources.protocol_auto_label
import com.brivofen.ui.resources.protocol_hysteria2_label
import com.brivofen.ui.resources.protocol_xray_label
import com.brivofen.ui.resources.settings_auto_connect_boot_desc
import com.brivofen.ui.resources.settings_auto_connect_boot_title
import com.brivofen.ui.resources.settings_auto_connect_launch_desc
import com.brivofen.ui.resources.settings_auto_connect_launch_title
import com.brivofen.ui.resources.settings_kill_switch_desc
import com.brivofen.ui.resources.settings_kill_switch_title
import com.brivofen.ui.resources.settings_reconnect_notice
import com.brivofen.ui.resources.settings_section_connection
import com.brivofen.ui.resources.settings_section_security_privacy
import com.brivofen.ui.resources.settings_split_tunneling
import com.brivofen.ui.resources.settings_split_tunneling_desc
import com.brivofen.ui.resources.settings_vault_dns_desc
import com.brivofen.ui.resources.settings_vault_dns_title
import com.brivofen.ui.resources.settings_vpn
import com.brivofen.ui.resources.vpn_notice_rulesets_unavailable
import org.jetbrains.compose.resources.stringResource

/**
 * Shared VPN + tunneling settings: protocol, kill switch, split tunneling, vault DNS,
 * and auto-connect (when [showAutoConnect]).
 */
@Suppress("CyclomaticComplexMethod", "LongParameterList", "LongMethod")
@Composable
fun VpnSettingsScreen(
    onBack: () -> Unit,
    onNavigateToSplitTunneling: () -> Unit,
    settingsViewModel: SharedSettingsViewModel,
    modifier: Modifier = Modifier,
    killSwitchSheet: (@Composable (onDismiss: () -> Unit) -> Unit)? = null,
    showAutoConnect: Boolean = false,
    /** Shows the desktop proxy-mode notice. */
    proxyModeTunnel: Boolean = false,
) {
    // collectAsStateWithLifecycle gathers these flows only while the lifecycle is at least
    // STARTED, so a screen in the background stops observing them, and the view model's current
    // values show again on return.
    val protocolPreference by settingsViewModel.protocolPreference.collectAsStateWithLifecycle()
    val isTunnelActive by settingsViewModel.isTunnelActive.collectAsStateWithLifecycle()
    val vaultDnsEnabled by settingsViewModel.vaultDnsEnabled.collectAsStateWithLifecycle()
    val autoConnect by settingsViewModel.autoConnectSettings.collectAsStateWithLifecycle()
    val rulesetsDegraded by settingsViewModel.rulesetsDegraded.collectAsStateWithLifecycle()

    // These flags live in plain remember rather than saved state, so an open sheet closes when
    // this composable leaves the composition. They are read at the end of the function, outside
    // the scrollable column.
    var showProtocolSheet by remember { mutableStateOf(false) }
    var showKillSwitchSheet by remember { mutableStateOf(false) }

    // The scaffold's paddingValues go onto the Column before verticalScroll, so the content
    // scrolls inside the area the scaffold leaves free.
    ScreenScaffold(
        title = stringResource(Res.string.settings_vpn),
        modifier = modifier,
        onBack = onBack,
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState()),
        ) {
            SettingsSectionHeader(stringResource(Res.string.settings_section_connection))
            SettingsGroup {
                // The when is used as a value and has no else branch, so any new
                // ProtocolPreference value will fail to compile until it gets a label here.
                val protocolLabel = when (protocolPreference) {
                    ProtocolPreference.AUTO -> stringResource(Res.string.protocol_auto_label)
                    ProtocolPreference.HYSTERIA2 -> stringResource(Res.string.protocol_hysteria2_label)
                    ProtocolPreference.XRAY -> stringResource(Res.string.protocol_xray_label)
                }
                // A click only raises showProtocolSheet, and the sheet itself is composed near the
                // end of this function. The subtitle shows the label chosen above for the current
                // preference.
                SettingsClickableRow(
                    ClickableRowParams(
                        title = stringResource(Res.string.network_protocol_row_title),
                        onClick = { showProtocolSheet = true },
                        subtitle = protocolLabel,
                    ),
                )
                // Each toggle carries its own divider above it, so the protocol row never gets a
                // trailing divider when showAutoConnect is false and these rows are skipped.
                if (showAutoConnect) {
                    SettingsDivider()
                    // The checked value comes from the collected autoConnect state, and the toggle
                    // calls the view model. The switch only moves once the view model emits new
                    // settings.
                    SettingsToggleItem(
                        title = stringResource(Res.string.settings_auto_connect_boot_title),
                        subtitle = stringResource(Res.string.settings_auto_connect_boot_desc),
                        checked = autoConnect.autoConnectOnBoot,
                        onCheckedChange = settingsViewModel::toggleAutoConnectOnBoot,
                    )
                    SettingsDivider()
                    SettingsToggleItem(
                        title = stringResource(Res.string.settings_auto_connect_launch_title),
                        subtitle = stringResource(Res.string.settings_auto_connect_launch_desc),
                        checked = autoConnect.autoConnectOnAppLaunch,
                        onCheckedChange = settingsViewModel::toggleAutoConnectOnAppLaunch,
                    )
                }
            }
            // With reduced motion, both entry and exit use a 100 ms fade with no change in size.
            // Otherwise entry takes 220 ms and exit 160 ms, each a fade combined with vertical
            // expand or shrink, so the rows below slide rather than jump.
            val reducedMotion = LocalReducedMotion.current
            AnimatedVisibility(
                visible = isTunnelActive,
                enter = if (reducedMotion) {
                    fadeIn(tween(100, easing = AnimationConstants.Easings.out))
                } else {
                    fadeIn(tween(220, easing = AnimationConstants.Easings.out)) +
                        expandVertically(tween(220, easing = AnimationConstants.Easings.out))
                },
                exit = if (reducedMotion) {
                    fadeOut(tween(100, easing = AnimationConstants.Easings.out))
                } else {
                    fadeOut(tween(160, easing = AnimationConstants.Easings.out)) +
                        shrinkVertically(tween(160, easing = AnimationConstants.Easings.out))
                },
            ) {
                // This callout follows isTunnelActive, so it appears as soon as a tunnel is up and
                // animates away when it goes down.
                SettingsInfoCallout(
                    text = stringResource(Res.string.settings_reconnect_notice),
                    modifier = Modifier.padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm),
                )
            }
            SettingsSectionHeader(stringResource(Res.string.settings_section_security_privacy))
            // These notice callouts sit between the header and the group, so they stack in this
            // order when both are visible: rulesets first, then the proxy-mode notice.
            if (rulesetsDegraded) {
                SettingsInfoCallout(
                    text = stringResource(Res.string.vpn_notice_rulesets_unavailable),
                    modifier = Modifier.padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm),
                )
            }
            if (proxyModeTunnel) {
                SettingsInfoCallout(
                    text = stringResource(Res.string.desktop_proxy_mode_notice),
                    modifier = Modifier.padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm),
                )
            }
            SettingsGroup {
                // On TV the split-tunneling row and its divider are both left out, so the vault
                // DNS toggle becomes the first row in the group with no stray divider above it.
                if (!LocalIsTv.current) {
                    SettingsClickableRow(
                        ClickableRowParams(
                            title = stringResource(Res.string.settings_split_tunneling),
                            onClick = onNavigateToSplitTunneling,
                            subtitle = stringResource(Res.string.settings_split_tunneling_desc),
                        ),
                    )
                    SettingsDivider()
                }
                // The toggle hands the new Boolean straight to setVaultDnsEnabled. Its checked
                // state changes only when vaultDnsEnabled is emitted again.
                SettingsToggleItem(
                    title = stringResource(Res.string.settings_vault_dns_title),
                    subtitle = stringResource(Res.string.settings_vault_dns_desc),
                    checked = vaultDnsEnabled,
                    onCheckedChange = settingsViewModel::setVaultDnsEnabled,
                )
                // The kill-switch row exists only when the caller supplies a sheet, so no click
                // can open a sheet that has no content.
                if (killSwitchSheet != null) {
                    SettingsDivider()
                    SettingsClickableRow(
                        ClickableRowParams(
                            title = stringResource(Res.string.settings_kill_switch_title),
                            onClick = { showKillSwitchSheet = true },
                            subtitle = stringResource(Res.string.settings_kill_switch_desc),
                        ),
                    )
                }
            }
            // The spacer adds dockClearance() at the end of the scroll, so the last row can scroll
            // clear of the dock instead of being hidden under it.
            Spacer(Modifier.height(dockClearance()))
        }
    }

    // The sheet is composed outside the scaffold's content so it overlays the whole screen. Each
    // choice goes straight to the view model, while closing the sheet only clears the local flag.
    if (showProtocolSheet) {
        ProtocolSelectionBottomSheet(
            currentPreference = protocolPreference,
            onPreferenceChange = settingsViewModel::setProtocolPreference,
            onDismiss = { showProtocolSheet = false },
        )
    }

    // Testing killSwitchSheet again lets Kotlin smart-cast the nullable parameter so it can be
    // invoked. The caller's sheet receives a dismiss callback that clears showKillSwitchSheet.
    if (showKillSwitchSheet && killSwitchSheet != null) {
        killSwitchSheet { showKillSwitchSheet = false }
    }
}
