/*
 * Describes the menu-bar menu as a closed set of entry kinds, so a `when` over MenuBarEntry can
 * cover every case without an else branch.
 */
package com.brivofen.ui.platform.menubar

/** One entry of the menu-bar menu. */
sealed interface MenuBarEntry {
    data class Info(val title: String, val toolTip: String? = null) : MenuBarEntry
    data class Header(val title: String) : MenuBarEntry
    data class Item(
        val title: String,
        val action: MenuBarAction,
        val enabled: Boolean = true,
        val checked: Boolean = false,
        val isDefault: Boolean = false,
    ) : MenuBarEntry
    /**
     * Entries can hold further Submenus, so the menu forms a tree of any depth.
     */
    data class Submenu(val title: String, val entries: List<MenuBarEntry>) : MenuBarEntry
    data object Separator : MenuBarEntry
}
