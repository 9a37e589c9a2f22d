package com.brivofen.ui.platform.menubar

/**
 * One actionable row of the menu-bar menu, as data: [MenuBarCommands]
 * decides how it runs.
 */
sealed interface MenuBarAction {

    /** Whether [MenuBarCommands.perform] brings up the main window for this action. */
    val bringsWindow: Boolean
        get() = this == OpenWindow || this == SignIn

    /** Connect to the current region. */
    data object Connect : MenuBarAction

    /** Drop the tunnel. */
    data object Disconnect : MenuBarAction

    /** Lift the kill switch's block while no tunnel is up. */
    data object Unblock : MenuBarAction

    /** Switch to another region without dropping the tunnel. */
    data object ChangeRegion : MenuBarAction

    /**
     * One-click connect to a country row. [premiumPool] pins which pool
     * the [countryKey] is looked up in.
     */
    data class ConnectCountry(
        val countryKey: String,
        val premiumPool: Boolean,
    ) : MenuBarAction

    /** Reveal and focus the main window. */
    data object OpenWindow : MenuBarAction

    /**
     * Reveal the main window and, while inside the app, re-run web
     * sign-in ([SharedAuthViewModel.launchWebAuth]).
     */
    data object SignIn : MenuBarAction

    /** Quit the application. */
    data object Quit : MenuBarAction

    /**
     * Withdraw the status item; the main window is shown unless it
     * already is.
     */
    data object HideTrayIcon : MenuBarAction
}
