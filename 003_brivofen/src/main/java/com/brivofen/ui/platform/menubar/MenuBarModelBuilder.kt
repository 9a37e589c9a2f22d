/*
 * Builds the desktop menu bar and tray model from view-model state flows, the kill-switch flag and
 * the update state. The composable collects every flow as Compose state and packs the values into
 * one MenuBarInputs with the map card's status info. It then hands that bundle to small builders
 * for status lines, connection controls, the countries submenu and window entries. On macOS those
 * sections are joined with separators; on Windows they are rearranged into a flyout. Any state
 * change recomposes and rebuilds the whole model.
 */
package com.brivofen.ui.platform.menubar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.brivofen.core.error.AppError
import com.brivofen.core.error.AppErrorStrings
import com.brivofen.data.VpnServer
import com.brivofen.data.rememberLocalizedCountryOnly
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.di.DesktopUiGraph
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.platform.update.DesktopUpdateState
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.brand_vaultvpn
import com.brivofen.ui.resources.desktop_menu_bar_cancel_connection
import com.brivofen.ui.resources.desktop_menu_bar_change_region
import com.brivofen.ui.resources.desktop_menu_bar_free_servers
import com.brivofen.ui.resources.desktop_menu_bar_kill_switch_blocking
import com.brivofen.ui.resources.desktop_menu_bar_open
import com.brivofen.ui.resources.desktop_menu_bar_premium_servers
import com.brivofen.ui.resources.desktop_menu_bar_quick_connect
import com.brivofen.ui.resources.desktop_menu_bar_quit
import com.brivofen.ui.resources.desktop_menu_bar_sign_in
import com.brivofen.ui.resources.desktop_menu_bar_unblock
import com.brivofen.ui.resources.desktop_menu_bar_update
import com.brivofen.ui.resources.desktop_tray_exit
import com.brivofen.ui.resources.desktop_tray_show_icon
import com.brivofen.ui.resources.error_connection_failed
import com.brivofen.ui.resources.error_connection_lost
import com.brivofen.ui.resources.servers_connect_btn
import com.brivofen.ui.resources.servers_countries
import com.brivofen.ui.resources.servers_disconnect_btn
import com.brivofen.ui.resources.servers_disconnecting_btn
import com.brivofen.ui.resources.servers_ip_label
import com.brivofen.ui.servers.mapCardStatusInfo
import com.brivofen.ui.servers.mapCardStatusText
import com.brivofen.util.DesktopOs
import com.brivofen.util.countryCodeToFlag
import com.brivofen.vpn.VpnConnectionState
import java.awt.ComponentOrientation
import java.util.Locale
import org.jetbrains.compose.resources.stringResource

/**
 * Builds the [MenuBarModel] for the desktop menu bar from the collected view-model state, with labels
 * resolved through the localized string resources and a right-to-left flag for RTL locales. Status
 * text comes from the same builders as the map status card. On Windows the same content is laid out
 * as a notification-area flyout.
 */
@Composable
fun rememberMenuBarModel(
    main: SharedMainViewModel,
    auth: SharedAuthViewModel,
    servers: List<VpnServer>,
    update: DesktopUpdateState,
): MenuBarModel {
    // Each collectAsState subscription triggers recomposition on change, so the returned model
    // always reflects the latest values of all ten flows together.
    val connection by main.connectionState.collectAsState()
    val pin by main.selectedServer.collectAsState()
    val route by main.connectingRoute.collectAsState()
    val changingRegion by main.isChangingRegion.collectAsState()
    val geolocation by main.geolocation.collectAsState()
    val ipRefreshing by main.isGeolocationRefreshing.collectAsState()
    val realLocation by main.realUserLocation.collectAsState()
    val insideApp by auth.isInsideApp.collectAsState()
    val loggedIn by auth.isLoggedIn.collectAsState()
    // The kill-switch flag is read from the shared DesktopUiGraph controller rather than from a
    // view model passed in, so it updates independently of main and auth.
    val killSwitchBlocking by DesktopUiGraph.vpnController.killSwitchBlocking.collectAsState()

    // A pending multi-hop route counts as double VPN, the same as an active multi-hop session.
    val onDoubleVpn = route != null || (connection as? VpnConnectionState.Connected)?.isMultiHop == true
    // The status info comes from mapCardStatusInfo, so the menu shows the same country, IP and
    // via-country as the map card for the same inputs.
    val inputs = MenuBarInputs(
        connection = connection,
        pin = pin,
        changingRegion = changingRegion,
        onDoubleVpn = onDoubleVpn,
        insideApp = insideApp,
        loggedIn = loggedIn,
        killSwitchBlocking = killSwitchBlocking,
        status = mapCardStatusInfo(
            connectionState = connection,
            selectedServer = pin,
            realUserLocation = realLocation,
            geolocation = geolocation,
            isIpRefreshing = ipRefreshing,
            connectingRoute = route,
        ),
    )
    // Disconnecting gets its own fixed text; every other state is phrased by mapCardStatusText
    // using the via-country code from the status info.
    val statusText = if (connection is VpnConnectionState.Disconnecting) {
        stringResource(Res.string.servers_disconnecting_btn)
    } else {
        mapCardStatusText(connection, inputs.status.viaCountryCode)
    }
    // This swap touches only the tooltip label; the status entries still receive the plain
    // statusText.
    val labelText = if (inputs.holdAtRest) {
        // Held at rest by the kill switch: the label names the block, not the plain status.
        stringResource(Res.string.desktop_menu_bar_kill_switch_blocking)
    } else {
        statusText
    }
    // Windows hosts the same content in a notification-area flyout; macOS keeps the top-bar menu.
    val entries = if (DesktopOs.isWindows()) {
        notificationAreaEntries(inputs, servers, update)
    } else {
        // The macOS order is status, connection controls, countries, window entries, then Quit,
        // with a separator between each group.
        statusEntries(inputs, statusText = statusText) + MenuBarEntry.Separator +
            connectionEntries(inputs) + MenuBarEntry.Separator +
            countriesSubmenu(inputs, servers) + MenuBarEntry.Separator +
            windowEntries(inputs, update) + MenuBarEntry.Separator +
            MenuBarEntry.Item(stringResource(Res.string.desktop_menu_bar_quit), MenuBarAction.Quit)
    }

    // The tooltip is the brand string, an em dash, then the label. The right-to-left flag uses
    // AWT's orientation for the default JVM locale, so an Arabic or Hebrew default gives true. The
    // error glyph shows only in the Error state.
    return MenuBarModel(
        isProtected = connection is VpnConnectionState.Connected,
        statusLabel = "${stringResource(Res.string.brand_vaultvpn)} — $labelText",
        entries = entries,
        isFailed = connection is VpnConnectionState.Error,
        rightToLeft = !ComponentOrientation.getOrientation(
            Locale.getDefault(),
        ).isLeftToRight,
    )
}

/**
 * The Windows notification-area flyout: the same content as the macOS top-bar menu, with the open-window
 * entry marked and a checked "show icon" entry that hides the tray icon.
 */
@Composable
private fun notificationAreaEntries(
    inputs: MenuBarInputs,
    servers: List<VpnServer>,
    update: DesktopUpdateState,
): List<MenuBarEntry> {
    // windowEntries always starts with the non-null open item, so the cast of first() to Item
    // cannot fail.
    val windowEntries = windowEntries(inputs, update)
    val first = windowEntries.first() as MenuBarEntry.Item
    // The copy keeps title, action, enabled and checked, and passes true positionally as the fifth
    // field to mark the entry.
    val openItem = first.copy(first.title, first.action, first.enabled, first.checked, true)
    // The flyout has no status lines. Connection controls and the countries submenu sit together
    // without a separator between them.
    return listOf(openItem) + windowEntries.drop(1) +
        MenuBarEntry.Separator +
        connectionEntries(inputs) +
        countriesSubmenu(inputs, servers) +
        MenuBarEntry.Separator +
        MenuBarEntry.Item(
            title = stringResource(Res.string.desktop_tray_show_icon),
            action = MenuBarAction.HideTrayIcon,
            checked = true,
        ) +
        MenuBarEntry.Separator +
        MenuBarEntry.Item(stringResource(Res.string.desktop_tray_exit), MenuBarAction.Quit)
}

@Composable
private fun statusEntries(inputs: MenuBarInputs, statusText: String): List<MenuBarEntry> {
    // A null country code becomes an empty string here. Whether a location line appears depends
    // only on the isNotBlank check below.
    val countryCode = inputs.status.countryCode
    val location = rememberLocalizedCountryOnly(countryCode.orEmpty())
    val failure = (inputs.connection as? VpnConnectionState.Error)?.let { error ->
        val appError = error.appError?.takeUnless { it is AppError.Unknown } ?: AppError.Vpn.ConnectionFailed
        // Only ConnectionLost gets its own verdict; every other error reads as connection failed.
        val localized = if (appError == AppError.Vpn.ConnectionLost) {
            stringResource(Res.string.error_connection_lost)
        } else {
            stringResource(Res.string.error_connection_failed)
        }
        val rawError = AppErrorStrings.message(appError)
        // The specific message is added only when it says more than the verdict line.
        MenuBarEntry.Info(localized, rawError.takeIf { it != localized })
    }
    val label = stringResource(Res.string.servers_ip_label)
    val entries = mutableListOf<MenuBarEntry>()
    if (location.isNotBlank()) {
        // When no flag can be built, whether null or empty, the location text appears alone
        // without a leading flag.
        val flag = countryCode?.let { countryCodeToFlag(it) }
        entries += MenuBarEntry.Info(if (flag.isNullOrEmpty()) location else "$flag $location")
    }
    // The line order is location, status, failure, kill-switch block, then IP, and each line is
    // added only when its value exists.
    entries += MenuBarEntry.Info(statusText)
    failure?.let { entries += it }
    // This line follows the raw killSwitchBlocking flag, while the tooltip and Unblock entry
    // follow holdAtRest instead.
    if (inputs.killSwitchBlocking) {
        entries += MenuBarEntry.Info(stringResource(Res.string.desktop_menu_bar_kill_switch_blocking))
    }
    inputs.status.ip?.let { ip ->
        entries += MenuBarEntry.Info("$label: $ip")
    }
    return entries
}

@Composable
private fun connectionEntries(inputs: MenuBarInputs): List<MenuBarEntry> {
    // The when is exhaustive over the connection states. Error offers Connect just as Disconnected
    // does, so a failed attempt can be retried from the menu.
    val controlEntry = when (inputs.connection) {
        VpnConnectionState.Disconnected, is VpnConnectionState.Error -> MenuBarEntry.Item(
            title = if (inputs.pin == null) {
                stringResource(Res.string.desktop_menu_bar_quick_connect)
            } else {
                stringResource(Res.string.servers_connect_btn)
            },
            action = MenuBarAction.Connect,
            enabled = inputs.insideApp,
        )
        // While connecting, the entry is labeled as cancel but sends Disconnect.
        VpnConnectionState.Connecting -> MenuBarEntry.Item(
            stringResource(Res.string.desktop_menu_bar_cancel_connection),
            MenuBarAction.Disconnect,
        )
        is VpnConnectionState.Connected -> MenuBarEntry.Item(
            stringResource(Res.string.servers_disconnect_btn),
            MenuBarAction.Disconnect,
        )
        // While disconnecting, the entry stays visible but disabled, so a second disconnect cannot
        // be sent.
        VpnConnectionState.Disconnecting -> MenuBarEntry.Item(
            stringResource(Res.string.servers_disconnect_btn),
            MenuBarAction.Disconnect,
            enabled = false,
        )
    }
    // Change region is enabled only inside the app, while connected, and when no region change is
    // already running.
    val changeRegion = MenuBarEntry.Item(
        title = stringResource(Res.string.desktop_menu_bar_change_region),
        action = MenuBarAction.ChangeRegion,
        enabled = inputs.insideApp && inputs.connection is VpnConnectionState.Connected && !inputs.changingRegion,
    )
    // The Unblock item is added only while holdAtRest is true.
    val blockingEntry = if (inputs.holdAtRest) {
        MenuBarEntry.Item(stringResource(Res.string.desktop_menu_bar_unblock), MenuBarAction.Unblock)
    } else {
        null
    }
    // The entries are ordered control, then Unblock when present, then change region.
    return listOfNotNull(controlEntry, blockingEntry, changeRegion)
}

@Composable
private fun countriesSubmenu(inputs: MenuBarInputs, servers: List<VpnServer>): MenuBarEntry.Submenu {
    // The pools are rebuilt only when the servers list changes by equality, not on every
    // recomposition.
    val pools = remember(servers) { MenuCountryPools.of(servers) }
    val canPick = canPickCountry(inputs)
    val inUse = inUseServerId(inputs)
    // Free and premium get their own headed sections only when both pools have countries.
    val sections = pools.free.isNotEmpty() && pools.premium.isNotEmpty()
    val freeHeader = stringResource(Res.string.desktop_menu_bar_free_servers)
    val premiumHeader = stringResource(Res.string.desktop_menu_bar_premium_servers)

    // A country is checked when its server ids contain the in-use id, so at most one pinned
    // server's country is marked.
    fun item(country: MenuCountry, premium: Boolean) = MenuBarEntry.Item(
        title = country.label,
        action = MenuBarAction.ConnectCountry(country.key, premium),
        enabled = canPick,
        checked = inUse != null && country.serverIds.contains(inUse),
    )

    // With only one pool non-empty, the list is just that pool's items with no headers or
    // separator. With both pools, it reads free header, free items, separator, premium header,
    // premium items.
    val items = buildList {
        if (sections) {
            add(MenuBarEntry.Header(freeHeader))
        }
        pools.free.forEach { add(item(it, premium = false)) }
        if (sections) {
            add(MenuBarEntry.Separator)
            add(MenuBarEntry.Header(premiumHeader))
        }
        pools.premium.forEach { add(item(it, premium = true)) }
    }
    return MenuBarEntry.Submenu(
        title = stringResource(Res.string.servers_countries),
        entries = items,
    )
}

// A country can be picked while idle or failed, or while connected on a single hop with no region change running.
private fun canPickCountry(inputs: MenuBarInputs): Boolean =
    inputs.insideApp && when (inputs.connection) {
        // Idle and failed states allow picking whenever the user is inside the app.
        VpnConnectionState.Disconnected, is VpnConnectionState.Error -> true
        is VpnConnectionState.Connected -> !inputs.changingRegion && !inputs.onDoubleVpn
        // Transitional states disable every country item.
        VpnConnectionState.Connecting, VpnConnectionState.Disconnecting -> false
    }

// The pinned server's id while a single-hop session is up or coming up, otherwise null.
private fun inUseServerId(inputs: MenuBarInputs): String? {
    // Connecting counts as up, so the chosen country is already checked while the session comes
    // up.
    val sessionUp = inputs.connection is VpnConnectionState.Connected ||
        inputs.connection is VpnConnectionState.Connecting
    // A null pin, an idle state or double VPN all give null, and then no country is checked.
    return inputs.pin?.id?.takeIf { sessionUp && !inputs.onDoubleVpn }
}

@Composable
private fun windowEntries(inputs: MenuBarInputs, updateState: DesktopUpdateState): List<MenuBarEntry> {
    // The open entry comes first and is never null; notificationAreaEntries relies on this
    // position.
    val open = MenuBarEntry.Item(stringResource(Res.string.desktop_menu_bar_open), MenuBarAction.OpenWindow)
    val signIn = if (inputs.loggedIn) {
        null
    } else {
        MenuBarEntry.Item(stringResource(Res.string.desktop_menu_bar_sign_in), MenuBarAction.SignIn)
    }
    // The update entry opens the main window rather than acting on the update itself. Its label is
    // formatted with the offered version.
    val update = offeredUpdateVersion(updateState)?.let { version ->
        MenuBarEntry.Item(stringResource(Res.string.desktop_menu_bar_update, version), MenuBarAction.OpenWindow)
    }
    // Sign-in appears only when logged out, and the update entry appears only for the four update
    // states that carry a version.
    return listOfNotNull(open, signIn, update)
}

// The offered update's version string, or null when no update is on offer.
private fun offeredUpdateVersion(state: DesktopUpdateState): String? = when (state) {
    is DesktopUpdateState.Available -> state.version
    is DesktopUpdateState.Downloading -> state.version
    is DesktopUpdateState.Ready -> state.version
    is DesktopUpdateState.Blocked -> state.version
    else -> null
}
