package com.brivofen.ui.platform.menubar

import com.brivofen.data.VpnServer
import com.brivofen.data.server.CountryGroup
import com.brivofen.data.server.ServerTier
import com.brivofen.data.server.toCountryGroups
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.platform.DesktopMainWindow
import com.brivofen.ui.platform.DockAttention
import com.brivofen.ui.platform.VpnController
import com.brivofen.ui.platform.macos.MacAppKit
import com.brivofen.vpn.VpnConnectionState

import kotlin.time.DurationUnit
import kotlin.time.TimeMark
import kotlin.time.TimeSource
import kotlin.time.toDuration

/**
 * The command layer of the menu-bar extra. Every row of the menu performs
 * its action through here, over the same [SharedMainViewModel] /
 * [SharedAuthViewModel] the window screens read.
 *
 * [onUnaskedDrop] is invoked when a tunnel that was up goes down without
 * the user asking for it while the main window is out of sight.
 */
class MenuBarCommands(
    private val main: SharedMainViewModel,
    private val auth: SharedAuthViewModel,
    private val vpn: VpnController,
    private val servers: () -> List<VpnServer>,
    private val quitFallback: () -> Unit,
    private val onUnaskedDrop: () -> Unit,
) {
    /**
     * Set when a connect is requested from the menu; cleared once the
     * attempt settles or [raiseForAnswer] reads it.
     */
    private var connectRequested: TimeMark? = null

    /** Set by a tap on disconnect, so the resulting drop is not reported. */
    private var disconnectRequested = false

    /** The tunnel came up at least once since the last drop. */
    private var tunnelWasUp = false

    private var lastGeolocationRefresh: TimeMark? = null

    /** Disconnected or a dead tunnel. */
    private fun isIdle(): Boolean {
        // Error counts as idle, so Connect and ConnectCountry can retry from a dead tunnel.
        val s = main.connectionState.value
        return s is VpnConnectionState.Disconnected || s is VpnConnectionState.Error
    }

    /** The logged-in gate. Disconnect deliberately stays outside it. */
    private val mayConnect: Boolean get() = auth.isInsideApp.value

    /** Run one menu action against live state. */
    fun perform(action: MenuBarAction) {
        // While a critical connect event is pending, a start action only
        // brings up the window; stopping and housekeeping stay real actions.
        if (action.startsAttempt && main.criticalConnectEvent.value != null) {
            DesktopMainWindow.show()
            return
        }
        when (action) {
            MenuBarAction.Connect -> connect()
            // Unblock shares this path because disconnect() can lift a kill-switch block even when
            // no session exists.
            MenuBarAction.Disconnect, MenuBarAction.Unblock -> disconnect()
            MenuBarAction.ChangeRegion -> changeRegion()
            is MenuBarAction.ConnectCountry -> connectCountry(action)
            MenuBarAction.OpenWindow -> DesktopMainWindow.show()
            MenuBarAction.SignIn -> {
                DesktopMainWindow.show()
                // Outside the app this action only shows the window.
                if (auth.isInsideApp.value) auth.launchWebAuth()
            }
            MenuBarAction.Quit -> {
                // Real termination first; the fallback runs only if it fails.
                if (!MacAppKit.terminateApp()) quitFallback()
            }
            // Hiding the icon must not leave the user without any visible
            // surface, so the main window is shown unless it already is.
            MenuBarAction.HideTrayIcon -> {
                MenuBarExtraPreferences.setShown(false)
                if (DesktopMainWindow.phase.value != DesktopMainWindow.Phase.Shown) {
                    DesktopMainWindow.show()
                }
            }
        }
    }

    /**
     * Bring up the main window for an answer the user owes. A connect
     * requested from the menu within [MENU_ANSWER_WINDOW] shows the window;
     * otherwise it is shown only if closed. The dock icon bounces either way.
     */
    fun raiseForAnswer() {
        // A null mark or one older than three minutes counts as not from the menu. Clearing it
        // right after means a second call falls back to showIfClosed.
        val fromMenu = connectRequested?.let { it.elapsedNow() < MENU_ANSWER_WINDOW } == true
        connectRequested = null
        if (fromMenu) {
            DesktopMainWindow.show(false)
        } else {
            DesktopMainWindow.showIfClosed()
        }
        DockAttention.bounce()
    }

    // === The leaving connection ===

    /**
     * Tracks connection transitions. A drop of a tunnel that was up, with
     * neither a disconnect nor a pending connect requested, is reported via
     * [onUnaskedDrop] while the main window is out of sight.
     */
    fun onConnectionState(state: VpnConnectionState) {
        when (state) {
            is VpnConnectionState.Connected -> {
                connectRequested = null
                tunnelWasUp = true
                DockAttention.clear()
            }
            VpnConnectionState.Connecting,
            VpnConnectionState.Disconnecting,
            -> Unit
            VpnConnectionState.Disconnected,
            is VpnConnectionState.Error,
            -> {
                // Only Disconnected clears the mark. An Error during a menu-requested connect
                // keeps it, so that failure is not reported as an unasked drop and
                // [raiseForAnswer] can still read the mark.
                if (state is VpnConnectionState.Disconnected) connectRequested = null
                val unasked = !disconnectRequested && connectRequested == null
                if (tunnelWasUp && unasked && DesktopMainWindow.isOutOfSight) onUnaskedDrop()
                // Both flags reset on every drop, so a disconnect tap excuses exactly one drop.
                tunnelWasUp = false
                disconnectRequested = false
            }
        }
    }

    // === App-runtime scheduler ===

    /**
     * Refreshes geolocation on menu open when the connection is settled and
     * no refresh ran within [GEOLOCATION_REFRESH_INTERVAL].
     */
    fun onMenuOpened() {
        val state = main.connectionState.value
        val tunnelStable = (state is VpnConnectionState.Connected ||
            state is VpnConnectionState.Disconnected) &&
            !main.isGeolocationRefreshing.value
        // With no earlier refresh the mark is null, which counts as stale, so the first qualifying
        // menu open refreshes.
        val fresh = lastGeolocationRefresh?.elapsedNow()?.let { it < GEOLOCATION_REFRESH_INTERVAL } == true

        if (tunnelStable && !fresh && auth.isLoggedIn.value) {
            // The mark is taken before the call, so refreshes stay a minute apart even when one
            // does not complete.
            lastGeolocationRefresh = TimeSource.Monotonic.markNow()
            main.refreshGeolocation()
        }
    }

    // === Internals ===
    private fun connect() {
        // Re-validated against the live state: the row was drawn from a snapshot.
        if (isIdle() && mayConnect) {
            markConnectRequested()
            main.toggleConnection()
        }
    }

    private fun disconnect() {
        val s = main.connectionState.value
        // Connecting counts too. Without a session the controller is called directly, and only
        // while the kill switch is blocking. The flag keeps the drop this causes from reaching
        // [onUnaskedDrop].
        val live = s is VpnConnectionState.Connected || s is VpnConnectionState.Connecting
        if (!live && !vpn.killSwitchBlocking.value) return
        disconnectRequested = true
        if (live) main.toggleConnection() else vpn.disconnect()
    }

    private fun changeRegion() {
        // Both halves read live state.
        if (main.connectionState.value is VpnConnectionState.Connected && mayConnect) {
            markConnectRequested()
            main.changeRegion()
        }
    }

    private fun connectCountry(action: MenuBarAction.ConnectCountry) {
        val s = main.connectionState.value
        val idle = isIdle()
        // A live switch needs a single-hop tunnel with no region change already running. Otherwise
        // only an idle state may connect.
        val liveSwitch = s is VpnConnectionState.Connected && !s.isMultiHop && !main.isChangingRegion.value
        if (!mayConnect || !(idle || liveSwitch)) return
        val group = countryGroup(action) ?: return
        val target = group.tappableServer ?: return

        // Already connected within this country group: nothing to switch.
        if (liveSwitch && group.servers.any { it.id == main.selectedServer.value?.id }) return

        if (target.locked) {
            // A locked row reports premium-required and makes no selection.
            markConnectRequested()
            main.reportPremiumRequired()
            return
        }
        markConnectRequested()
        if (!main.selectServer(target)) return
        if (liveSwitch) main.changeRegion(target) else main.toggleConnection()
    }

    /** The group this row was drawn from, looked up in this row's pool. */
    private fun countryGroup(action: MenuBarAction.ConnectCountry): CountryGroup? =
        servers().filter { it.isVisible && (it.tier != ServerTier.FREE) == action.premiumPool }
            .toCountryGroups().firstOrNull { it.country == action.countryKey }

    private fun markConnectRequested() {
        connectRequested = TimeSource.Monotonic.markNow()
    }

    /**
     * Only these three start a connect attempt. Disconnect, Quit and window actions stay live
     * while a critical event is pending.
     */
    private val MenuBarAction.startsAttempt: Boolean
        get() = this == MenuBarAction.Connect ||
            this == MenuBarAction.ChangeRegion ||
            this is MenuBarAction.ConnectCountry

    private companion object {
        /**
         * A connect requested from the menu within three minutes is treated as menu-driven by
         * [raiseForAnswer].
         */
        val MENU_ANSWER_WINDOW = 3.toDuration(DurationUnit.MINUTES)

        /** Minimum spacing between geolocation refreshes triggered by menu opens. */
        val GEOLOCATION_REFRESH_INTERVAL = 1.toDuration(DurationUnit.MINUTES)
    }
}
