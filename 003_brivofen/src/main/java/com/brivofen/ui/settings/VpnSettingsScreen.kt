/*
 * Builds the VPN settings screen from four state flows on the shared settings view model and
 * renders them as a scrolling column of settings groups. Row clicks go one of three ways: to the
 * view model's setters, to the navigation callbacks, or to two local flags. Those flags open
 * bottom sheets that are composed after the scaffold, outside the scrolling column. The protocol
 * label is resolved by the private helper at the end, and the tunnel-status block is animated in
 * and out as the tunnel's active state changes.
 */
package com.brivofen.ui.settings

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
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
import com.brivofen.ui.resources.protocol_masque_label
import com.brivofen.ui.resources.protocol_xray_label
import com.brivofen.ui.resources.settings_auto_connect_boot_desc
import com.brivofen.ui.resources.settings_auto_connect_boot_title
import com.brivofen.ui.resources.settings_auto_connect_launch_desc
import com.brivofen.ui.resources.settings_auto_connect_launch_title
import com.brivofen.ui.resources.settings_dns_desc
import com.brivofen.ui.resources.settings_dns_title
import com.brivofen.ui.resources.settings_section_connection
import com.brivofen.ui.resources.settings_section_security_privacy
import com.brivofen.ui.resources.settings_split_tunneling
import com.brivofen.ui.resources.settings_split_tunneling_desc
import com.brivofen.ui.resources.settings_vpn
import com.brivofen.ui.resources.settings_dns_reconnect
import com.brivofen.ui.resources.vpn_notice_rulesets_unavailable
import org.jetbrains.compose.resources.stringResource

/**
 * Settings screen for the VPN: connection/protocol, optional auto-connect toggles, the tunnel
 * status detail, and the security & privacy section (split tunneling, DNS, kill switch).
 *
 * @param settingsViewModel Shared settings state.
 * @param killSwitchSheet Optional kill-switch bottom sheet, invoked with a dismiss callback.
 * @param killSwitch Kill-switch model for the kill-switch rows; its notes are omitted when null.
 * @param showAutoConnect Whether the auto-connect toggles are shown.
 * @param proxyModeTunnel Whether the desktop proxy-mode notice is shown.
 */
@Composable
fun VpnSettingsScreen(
    onBack: () -> Unit,
    onNavigateToSplitTunneling: () -> Unit,
    onNavigateToDns: () -> Unit,
    settingsViewModel: SharedSettingsViewModel,
    modifier: Modifier = Modifier,
    killSwitchSheet: (@Composable (onDismiss: () -> Unit) -> Unit)? = null,
    killSwitch: KillSwitchSetting? = null,
    showAutoConnect: Boolean = false,
    proxyModeTunnel: Boolean = false,
) {
    // Collection follows the lifecycle, so values only update while the screen is at least
    // started. Every emission recomposes the parts of the screen that read these delegates.
    val protocolPreference by settingsViewModel.protocolPreference.collectAsStateWithLifecycle()
    val isTunnelActive by settingsViewModel.isTunnelActive.collectAsStateWithLifecycle()
    val autoConnectSettings by settingsViewModel.autoConnectSettings.collectAsStateWithLifecycle()
    val rulesetsDegraded by settingsViewModel.rulesetsDegraded.collectAsStateWithLifecycle()

    // These flags use remember rather than rememberSaveable, so an open sheet closes again if the
    // screen leaves composition or the activity is recreated.
    var showProtocolSheet by remember { mutableStateOf(false) }
    var showKillSwitchSheet by remember { mutableStateOf(false) }

    // The scaffold's padding is applied to the column before verticalScroll, so the content
    // scrolls inside the area the scaffold leaves free.
    ScreenScaffold(
        title = stringResource(Res.string.settings_vpn),
        onBack = onBack,
        modifier = modifier,
    ) { paddingValues ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(paddingValues)
                .verticalScroll(rememberScrollState()),
        ) {
            // === Connection ===
            SettingsSectionHeader(title = stringResource(Res.string.settings_section_connection))
            SettingsGroup {
                // The label is looked up again on every recomposition from the current preference,
                // so it changes as soon as the flow emits a new value. For example, MASQUE maps to
                // protocol_masque_label.
                val label = protocolLabel(protocolPreference)
                // Clicking this row only raises the local flag; the protocol sheet itself is
                // composed further down, after the scaffold.
                SettingsClickableRow(
                    ClickableRowParams(
                        title = stringResource(Res.string.network_protocol_row_title),
                        onClick = { showProtocolSheet = true },
                        subtitle = label,
                    ),
                )
                // Auto-connect toggles are shown only when the caller asks for them.
                if (showAutoConnect) {
                    // Each toggle gets its own divider, so the group reads as protocol row,
                    // divider, boot toggle, divider, launch toggle.
                    SettingsDivider()
                    // The toggle is controlled: checked comes only from the flow, so the switch
                    // moves only once the view model's setter causes autoConnectSettings to emit
                    // the new value.
                    SettingsToggleItem(
                        title = stringResource(Res.string.settings_auto_connect_boot_title),
                        description = stringResource(Res.string.settings_auto_connect_boot_desc),
                        isChecked = autoConnectSettings.autoConnectOnBoot,
                        onCheckedChange = settingsViewModel::toggleAutoConnectOnBoot,
                    )
                    SettingsDivider()
                    SettingsToggleItem(
                        title = stringResource(Res.string.settings_auto_connect_launch_title),
                        description = stringResource(Res.string.settings_auto_connect_launch_desc),
                        isChecked = autoConnectSettings.autoConnectOnAppLaunch,
                        onCheckedChange = settingsViewModel::toggleAutoConnectOnAppLaunch,
                    )
                }
            }

            // === Tunnel status detail (only while the tunnel is active) ===
            val reducedMotion = LocalReducedMotion.current
            // With reduced motion on, both enter and exit use a plain 100 ms fade. Otherwise enter
            // is a 220 ms fade plus vertical expand, and exit a quicker 160 ms fade plus vertical
            // shrink. All of them use the same out easing.
            AnimatedVisibility(
                visible = isTunnelActive,
                enter = if (reducedMotion) {
                    fadeIn(animationSpec = tween(durationMillis = 100, easing = AnimationConstants.Easings.out))
                } else {
                    fadeIn(animationSpec = tween(durationMillis = 220, easing = AnimationConstants.Easings.out)) +
                        expandVertically(animationSpec = tween(durationMillis = 220, easing = AnimationConstants.Easings.out))
                },
                exit = if (reducedMotion) {
                    fadeOut(animationSpec = tween(durationMillis = 100, easing = AnimationConstants.Easings.out))
                } else {
                    fadeOut(animationSpec = tween(durationMillis = 160, easing = AnimationConstants.Easings.out)) +
                        shrinkVertically(animationSpec = tween(durationMillis = 160, easing = AnimationConstants.Easings.out))
                },
            ) {
                // AnimatedVisibility keeps this content composed while the exit animation runs,
                // and removes it only after the animation finishes.
                SettingsInfoCallout(
                    text = stringResource(Res.string.settings_dns_reconnect),
                    modifier = Modifier.padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm),
                )
            }

            // === Security & privacy ===
            SettingsSectionHeader(title = stringResource(Res.string.settings_section_security_privacy))
            // Notice shown while the rulesets are unavailable.
            if (rulesetsDegraded) {
                // The same padding is used on both callouts, so when both are shown they stack
                // evenly above the group.
                SettingsInfoCallout(
                    text = stringResource(Res.string.vpn_notice_rulesets_unavailable),
                    modifier = Modifier.padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm),
                )
            }
            // Desktop proxy-mode notice, shown only when requested by the caller.
            if (proxyModeTunnel) {
                SettingsInfoCallout(
                    text = stringResource(Res.string.desktop_proxy_mode_notice),
                    modifier = Modifier.padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm),
                )
            }
            // All rows in this group share one surface, and the kill-switch rows are appended
            // after the DNS row.
            SettingsGroup {
                // Split tunneling is not offered on TV.
                if (!LocalIsTv.current) {
                    // On TV the row and its divider are both skipped, so the DNS row comes first
                    // and no leading divider is left behind.
                    SettingsClickableRow(
                        ClickableRowParams(
                            title = stringResource(Res.string.settings_split_tunneling),
                            onClick = onNavigateToSplitTunneling,
                            subtitle = stringResource(Res.string.settings_split_tunneling_desc),
                        ),
                    )
                    SettingsDivider()
                }
                SettingsClickableRow(
                    ClickableRowParams(
                        title = stringResource(Res.string.settings_dns_title),
                        onClick = onNavigateToDns,
                        subtitle = stringResource(Res.string.settings_dns_desc),
                    ),
                )
                // The boolean tells KillSwitchRows whether a sheet can be opened. The callback
                // only sets the flag, and the flag has no effect unless killSwitchSheet is
                // non-null (see the check further down).
                KillSwitchRows(killSwitch, killSwitchSheet != null) { showKillSwitchSheet = true }
            }

            if (killSwitch != null) {
                // The notes receive the live tunnel state and whether a sheet exists; when
                // killSwitch is null they are not composed at all.
                KillSwitchNotes(killSwitch, isTunnelActive, killSwitchSheet != null)
            }

            // Leave room for the bottom navigation dock.
            Spacer(Modifier.height(dockClearance()))
        }
    }

    if (showProtocolSheet) {
        // The selection goes straight to the view model, but showProtocolSheet is not cleared
        // here. The sheet therefore stays open until its own dismiss callback runs.
        ProtocolSelectionBottomSheet(
            selected = protocolPreference,
            masqueOffered = settingsViewModel.masqueOffered,
            onSelected = { settingsViewModel.setProtocolPreference(it) },
            onDismiss = { showProtocolSheet = false },
        )
    }
    // Both conditions are needed: the flag may be set even when no sheet lambda was supplied. The
    // lambda passed in as onDismiss is the only thing that clears the flag.
    if (showKillSwitchSheet && killSwitchSheet != null) {
        killSwitchSheet { showKillSwitchSheet = false }
    }
}

/** Localized label for the protocol preference. */
@Composable
private fun protocolLabel(preference: ProtocolPreference): String = when (preference) {
    // Because this when is used as an expression, it has to cover every ProtocolPreference value,
    // so adding a new value will not compile until a label branch is added here.
    ProtocolPreference.AUTO -> stringResource(Res.string.protocol_auto_label)
    ProtocolPreference.XRAY -> stringResource(Res.string.protocol_xray_label)
    ProtocolPreference.HYSTERIA2 -> stringResource(Res.string.protocol_hysteria2_label)
    ProtocolPreference.MASQUE -> stringResource(Res.string.protocol_masque_label)
}
