package com.brivofen.ui.platform.menubar

/**
 * Description of what the menu-bar dropdown shows: the protection state, the status label and
 * the [MenuBarEntry] rows.
 */
data class MenuBarModel(
    val isProtected: Boolean,
    val statusLabel: String,
    val entries: List<MenuBarEntry>,
    val isFailed: Boolean = false,
    /** True when the dropdown is laid out right-to-left. */
    val rightToLeft: Boolean = false,
)
