/*
 * Builds the Kill Switch section of the settings screen from a nullable KillSwitchSetting model
 * and plain callbacks, keeping no state of its own. KillSwitchRows decides which rows appear: the
 * in-app toggles, which it hands to KillSwitchToggles, and a row that opens the system sheet.
 * KillSwitchNotes is separate and adds explanatory callouts chosen by host platform, tunnel state
 * and the enabled flag. Every choice is made from the arguments on each composition.
 */
package com.brivofen.ui.settings

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivofen.ui.components.ClickableRowParams
import com.brivofen.ui.components.SettingsClickableRow
import com.brivofen.ui.components.SettingsDivider
import com.brivofen.ui.components.SettingsInfoCallout
import com.brivofen.ui.components.SettingsToggleItem
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.settings_kill_switch_allow_lan_desc
import com.brivofen.ui.resources.settings_kill_switch_allow_lan_title
import com.brivofen.ui.resources.settings_kill_switch_android_limits
import com.brivofen.ui.resources.settings_kill_switch_android_limits_tv
import com.brivofen.ui.resources.settings_kill_switch_desc
import com.brivofen.ui.resources.settings_kill_switch_desc_android
import com.brivofen.ui.resources.settings_kill_switch_desc_desktop
import com.brivofen.ui.resources.settings_kill_switch_desc_ios
import com.brivofen.ui.resources.settings_kill_switch_desktop_limits
import com.brivofen.ui.resources.settings_kill_switch_limits
import com.brivofen.ui.resources.settings_kill_switch_next_connection
import com.brivofen.ui.resources.settings_kill_switch_system_desc
import com.brivofen.ui.resources.settings_kill_switch_system_exceptions
import com.brivofen.ui.resources.settings_kill_switch_system_title
import com.brivofen.ui.resources.settings_kill_switch_title
import org.jetbrains.compose.resources.stringResource

/** Renders the Kill Switch rows. Items absent from the model get no row; each present item is preceded by a divider. */
@Composable
internal fun KillSwitchRows(killSwitch: KillSwitchSetting?, hasSystemSheet: Boolean, onOpenSystemSheet: () -> Unit) {
    if (killSwitch != null) {
        SettingsDivider()
        KillSwitchToggles(killSwitch)
    }
    if (hasSystemSheet) {
        // When the in-app toggles and the system row both appear, the row uses the "system" title
        // and description so the two read as distinct. With no in-app model it takes the plain
        // Kill Switch title, so killSwitch null with hasSystemSheet true shows
        // settings_kill_switch_title.
        val inAppToo = killSwitch != null
        SettingsDivider()
        SettingsClickableRow(
            ClickableRowParams(
                title = stringResource(
                    if (inAppToo) Res.string.settings_kill_switch_system_title else Res.string.settings_kill_switch_title,
                ),
                subtitle = stringResource(
                    if (inAppToo) Res.string.settings_kill_switch_system_desc else Res.string.settings_kill_switch_desc,
                ),
                onClick = onOpenSystemSheet,
            ),
        )
    }
}

@Composable
internal fun KillSwitchToggles(setting: KillSwitchSetting) {
    // Only the subtitle varies by host, and this when is an expression, so every KillSwitchHost
    // value must map to a description here.
    val desc = when (setting.host) {
        KillSwitchHost.IOS -> Res.string.settings_kill_switch_desc_ios
        KillSwitchHost.ANDROID -> Res.string.settings_kill_switch_desc_android
        KillSwitchHost.DESKTOP -> Res.string.settings_kill_switch_desc_desktop
    }
    SettingsToggleItem(
        title = stringResource(Res.string.settings_kill_switch_title),
        description = stringResource(desc),
        isChecked = setting.enabled,
        onCheckedChange = setting.onEnabledChange,
    )
    // LAN exemption toggle, shown only when the model provides a handler for it.
    val onAllowLocalNetworkChange = setting.onAllowLocalNetworkChange ?: return
    // The early return on a null handler ends the composable after the main toggle. In that case
    // neither this divider nor the LAN row is emitted.
    SettingsDivider()
    SettingsToggleItem(
        title = stringResource(Res.string.settings_kill_switch_allow_lan_title),
        description = stringResource(Res.string.settings_kill_switch_allow_lan_desc),
        isChecked = setting.allowLocalNetwork,
        onCheckedChange = onAllowLocalNetworkChange,
        enabled = setting.enabled, // disabled while the kill switch is off
    )
}

/** Limitation/context callouts for the Kill Switch. */
@Composable
internal fun KillSwitchNotes(setting: KillSwitchSetting, tunnelActive: Boolean, systemSettingOffered: Boolean) {
    // One padding modifier is shared by every callout so they line up with each other.
    val pad = Modifier.padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm)
    // On iOS the next-connection note depends only on tunnelActive, so it shows even when the kill
    // switch is off. The exceptions and limits notes need enabled.
    when (setting.host) {
        KillSwitchHost.IOS -> {
            if (tunnelActive) {
                SettingsInfoCallout(
                    stringResource(Res.string.settings_kill_switch_next_connection),
                    modifier = pad,
                )
            }
            if (setting.enabled) {
                SettingsInfoCallout(
                    stringResource(Res.string.settings_kill_switch_system_exceptions),
                    modifier = pad,
                )
                SettingsInfoCallout(stringResource(Res.string.settings_kill_switch_limits), modifier = pad)
            }
        }
        // Android shows one callout, only while enabled. Its text follows systemSettingOffered:
        // true gives the standard limits text and false gives the _tv variant.
        KillSwitchHost.ANDROID -> if (setting.enabled) {
            SettingsInfoCallout(
                stringResource(
                    if (systemSettingOffered) Res.string.settings_kill_switch_android_limits
                    else Res.string.settings_kill_switch_android_limits_tv,
                ),
                modifier = pad,
            )
        }
        KillSwitchHost.DESKTOP -> if (setting.enabled) {
            SettingsInfoCallout(stringResource(Res.string.settings_kill_switch_desktop_limits), modifier = pad)
        }
    }
}
