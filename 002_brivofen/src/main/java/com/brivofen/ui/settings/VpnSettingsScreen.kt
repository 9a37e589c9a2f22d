/*
 * Renders the VPN settings from a SharedSettingsViewModel, whose four flows are collected into
 * Compose state and read during composition to pick the protocol label, the toggle states and
 * which notices appear. User actions go back either to the view model's setters (the auto-connect
 * toggles and the protocol choice) or to the caller's navigation lambdas. Two remembered flags
 * decide whether the protocol sheet and the kill-switch sheet are composed. Row clicks set these
 * flags, and the sheets' dismiss callbacks clear them. Both sheets are composed after the
 * scaffold, outside the scrolling column.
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
import com.brivofen.ui.resources.settings_dns_desc
import com.brivofen.ui.resources.settings_dns_title
import com.brivofen.ui.resources.settings_kill_switch_desc
import com.brivofen.ui.resources.settings_kill_switch_title
import com.brivofen.ui.resources.settings_section_connection
import com.brivofen.ui.resources.settings_section_security_privacy
import com.brivofen.ui.resources.settings_split_tunneling
import com.brivofen.ui.resources.settings_split_tunneling_desc
import com.brivofen.ui.resources.settings_tunnel_changes_notice
import com.brivofen.ui.resources.settings_vpn
import com.brivofen.ui.resources.vpn_notice_rulesets_unavailable
import org.jetbrains.compose.resources.stringResource

/**
 * The VPN-settings screen: the Connection group (protocol picker, plus the auto-connect toggles when
 * [showAutoConnect] is set), a notice shown while the tunnel is active, and the Security & Privacy
 * group (split tunneling, which is hidden on TV, DNS, and the kill-switch row).
 *
 * The kill-switch row is shown only when a [killSwitchSheet] is given; tapping it composes that sheet,
 * passing it a callback that dismisses it. [proxyModeTunnel] adds a notice about the desktop proxy mode.
 */
@Composable
fun VpnSettingsScreen(
    onBack: () -> Unit,
    onNavigateToSplitTunneling: () -> Unit,
    onNavigateToDns: () -> Unit,
    settingsViewModel: SharedSettingsViewModel,
    modifier: Modifier = Modifier,
    killSwitchSheet: (@Composable (onDismiss: () -> Unit) -> Unit)? = null,
    showAutoConnect: Boolean = false,
    proxyModeTunnel: Boolean = false,
) {
    // Each flow is collected in a lifecycle-aware way, so an emission from the view model
    // recomposes only the parts of this screen that read that value.
    val protocolPreference by settingsViewModel.protocolPreference.collectAsStateWithLifecycle()
    val isTunnelActive by settingsViewModel.isTunnelActive.collectAsStateWithLifecycle()
    val autoConnect by settingsViewModel.autoConnectSettings.collectAsStateWithLifecycle()
    val rulesetsDegraded by settingsViewModel.rulesetsDegraded.collectAsStateWithLifecycle()
    // These flags are held with remember rather than rememberSaveable, so an open sheet survives
    // recomposition but not a recreation of the activity.
    var showProtocolSheet by remember { mutableStateOf(false) }
    var showKillSwitchSheet by remember { mutableStateOf(false) }

    // The scaffold's padding values are applied before verticalScroll, so the content scrolls
    // inside the area left by the scaffold's chrome.
    ScreenScaffold(stringResource(Res.string.settings_vpn), modifier, onBack) { paddingValues ->
        Column(modifier = Modifier.fillMaxSize().padding(paddingValues).verticalScroll(rememberScrollState())) {
            SettingsSectionHeader(title = stringResource(Res.string.settings_section_connection))
            SettingsGroup {
                // Because this when is used as an expression, it must be exhaustive, so any new
                // ProtocolPreference constant needs a label here before the code compiles.
                val protocolLabel = when (protocolPreference) {
                    ProtocolPreference.AUTO -> stringResource(Res.string.protocol_auto_label)
                    ProtocolPreference.HYSTERIA2 -> stringResource(Res.string.protocol_hysteria2_label)
                    ProtocolPreference.XRAY -> stringResource(Res.string.protocol_xray_label)
                }
                // A click only raises the flag; the sheet itself is composed at the end of this
                // function, outside the scrolling column.
                SettingsClickableRow(
                    ClickableRowParams(
                        title = stringResource(Res.string.network_protocol_row_title),
                        description = protocolLabel,
                        onClick = { showProtocolSheet = true },
                    )
                )
                // Each toggle is preceded by a divider, so the group never ends with a stray
                // divider, whether or not these rows appear.
                if (showAutoConnect) {
                    SettingsDivider()
                    // The switch shows autoConnect.autoConnectOnBoot, not local state, so it flips
                    // only once the view model emits updated settings after the setter runs.
                    SettingsToggleItem(
                        title = stringResource(Res.string.settings_auto_connect_boot_title),
                        description = stringResource(Res.string.settings_auto_connect_boot_desc),
                        checked = autoConnect.autoConnectOnBoot,
                        onCheckedChange = settingsViewModel::setAutoConnectOnBoot,
                    )
                    SettingsDivider()
                    SettingsToggleItem(
                        title = stringResource(Res.string.settings_auto_connect_launch_title),
                        description = stringResource(Res.string.settings_auto_connect_launch_desc),
                        checked = autoConnect.autoConnectOnAppLaunch,
                        onCheckedChange = settingsViewModel::setAutoConnectOnAppLaunch,
                    )
                }
            }
            // This value is read once and used to build both the enter and exit transitions below.
            val reducedMotion = LocalReducedMotion.current
            // Reduced motion keeps only a short fade; otherwise the notice also expands/shrinks.
            AnimatedVisibility(visible = isTunnelActive, enter = if (reducedMotion) {
                fadeIn(animationSpec = tween(durationMillis = 100, easing = AnimationConstants.Easings.out))
            } else {
                // For example, when the tunnel comes up with full motion, the notice fades in and
                // grows over 220 ms; with reduced motion it only fades in over 100 ms. Both
                // variants use the same easing.
                fadeIn(animationSpec = tween(durationMillis = 220, easing = AnimationConstants.Easings.out)) + expandVertically(animationSpec = tween(durationMillis = 220, easing = AnimationConstants.Easings.out))
            }, exit = if (reducedMotion) {
                fadeOut(animationSpec = tween(durationMillis = 100, easing = AnimationConstants.Easings.out))
            } else {
                // The exit is shorter than the enter: 160 ms of fade plus shrink, so the space the
                // notice took is removed as it fades.
                fadeOut(animationSpec = tween(durationMillis = 160, easing = AnimationConstants.Easings.out)) + shrinkVertically(animationSpec = tween(durationMillis = 160, easing = AnimationConstants.Easings.out))
            }) {
                // The padding sits on the callout inside AnimatedVisibility, so the expand and
                // shrink animations also cover the padded space.
                SettingsInfoCallout(text = stringResource(Res.string.settings_tunnel_changes_notice), modifier = Modifier.padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm))
            }
            SettingsSectionHeader(title = stringResource(Res.string.settings_section_security_privacy))
            // The ruleset and proxy-mode notices appear and disappear without animation. Either or
            // both can show, stacked in this order under the section header.
            if (rulesetsDegraded) {
                SettingsInfoCallout(text = stringResource(Res.string.vpn_notice_rulesets_unavailable), modifier = Modifier.padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm))
            }
            if (proxyModeTunnel) {
                SettingsInfoCallout(text = stringResource(Res.string.desktop_proxy_mode_notice), modifier = Modifier.padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm))
            }
            SettingsGroup {
                // On TV, both the split-tunneling row and its trailing divider are skipped, so the
                // DNS row becomes the first row, with no divider above it.
                if (!LocalIsTv.current) {
                    SettingsClickableRow(
                        ClickableRowParams(
                            title = stringResource(Res.string.settings_split_tunneling),
                            onClick = onNavigateToSplitTunneling,
                            description = stringResource(Res.string.settings_split_tunneling_desc),
                        )
                    )
                    SettingsDivider()
                }
                SettingsClickableRow(
                    ClickableRowParams(
                        title = stringResource(Res.string.settings_dns_title),
                        onClick = onNavigateToDns,
                        description = stringResource(Res.string.settings_dns_desc),
                    )
                )
                // The same null check that gates the sheet also gates this row, so the kill-switch
                // row can only be tapped when there is a sheet to open.
                if (killSwitchSheet != null) {
                    SettingsDivider()
                    SettingsClickableRow(
                        ClickableRowParams(
                            title = stringResource(Res.string.settings_kill_switch_title),
                            description = stringResource(Res.string.settings_kill_switch_desc),
                            onClick = { showKillSwitchSheet = true },
                        )
                    )
                }
            }
            // This bottom spacer, sized by dockClearance(), lets the last group scroll clear of
            // the dock instead of ending beneath it.
            Spacer(modifier = Modifier.height(dockClearance()))
        }
    }
    // The sheet receives the current preference and writes the user's choice through
    // setProtocolPreference. Its dismiss callback clears the flag, which removes the sheet on the
    // next recomposition.
    if (showProtocolSheet) {
        ProtocolSelectionBottomSheet(
            protocolPreference,
            { value -> settingsViewModel.setProtocolPreference(value) },
            { showProtocolSheet = false },
        )
    }
    // The flag is checked together with the parameter, which also lets Kotlin smart-cast the
    // parameter for the call. If the parameter becomes null while the flag is set, nothing is
    // composed.
    if (showKillSwitchSheet && killSwitchSheet != null) {
        // The trailing lambda is passed as onDismiss; it resets the flag, so the sheet leaves
        // composition when the caller's sheet invokes it.
        killSwitchSheet { showKillSwitchSheet = false }
    }
}
