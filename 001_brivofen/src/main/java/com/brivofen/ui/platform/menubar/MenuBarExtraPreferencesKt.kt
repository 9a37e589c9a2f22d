/*
 * Shows one settings toggle bound to the stored menu-bar visibility flag. It reads
 * MenuBarExtraPreferences.shownFlow as lifecycle-aware state and writes changes back through
 * setShown.
 */
@file:JvmName("MenuBarExtraPreferencesKt")

package com.brivofen.ui.platform.menubar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.ui.components.SettingsToggleItem
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.desktop_menu_bar_setting_desc
import com.brivofen.ui.resources.desktop_menu_bar_setting_title
import com.brivofen.ui.resources.desktop_tray_setting_desc
import com.brivofen.ui.resources.desktop_tray_show_icon
import com.brivofen.util.DesktopOs
import org.jetbrains.compose.resources.stringResource

/** Settings row for the menu-bar / notification-area presence. */
@Composable
fun MenuBarExtraSettingsRow() {
    // Until the stored value arrives, the toggle shows DEFAULT_SHOWN (true), so it can briefly
    // read as on.
    val shown by MenuBarExtraPreferences.shownFlow.collectAsStateWithLifecycle(initialValue = MenuBarExtraPreferences.DEFAULT_SHOWN)
    val windows = DesktopOs.isWindows()
    // Windows gets the tray wording; every other OS gets the menu-bar wording.
    val title = stringResource(if (windows) Res.string.desktop_tray_show_icon else Res.string.desktop_menu_bar_setting_title)
    val description = stringResource(if (windows) Res.string.desktop_tray_setting_desc else Res.string.desktop_menu_bar_setting_desc)
    // The checked state comes only from shownFlow, and setShown saves in the background.
    SettingsToggleItem(
        title = title,
        description = description,
        isChecked = shown,
        onCheckedChange = { MenuBarExtraPreferences.setShown(it) },
    )
}
