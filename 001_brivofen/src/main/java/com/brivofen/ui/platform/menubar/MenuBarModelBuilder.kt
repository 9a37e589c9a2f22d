/*
 * Turns live VPN, sign-in, server-list and update state into the platform-neutral tray menu model.
 * rememberMenuBarModel first gathers the view-model flows into one MenuBarInputs snapshot and
 * derives the status text. It then chooses a layout: Windows gets a flat notification-area list,
 * and every other OS gets the status block, connection rows, countries submenu, window rows and
 * Quit, divided by separators. The composable helpers only read string resources and the country
 * pools. canPickCountry, inUseServerId and offeredUpdateVersion are plain functions of the inputs,
 * so a change in any collected flow rebuilds the whole entry list.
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
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.platform.update.DesktopUpdateState
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.brand_vaultvpn
import com.brivofen.ui.resources.desktop_menu_bar_cancel_connection
import com.brivofen.ui.resources.desktop_menu_bar_change_region
import com.brivofen.ui.resources.desktop_menu_bar_free_servers
import com.brivofen.ui.resources.desktop_menu_bar_open
import com.brivofen.ui.resources.desktop_menu_bar_premium_servers
import com.brivofen.ui.resources.desktop_menu_bar_quick_connect
import com.brivofen.ui.resources.desktop_menu_bar_quit
import com.brivofen.ui.resources.desktop_menu_bar_sign_in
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
 * Builds the platform-neutral [MenuBarModel] from live state: collects the view-model flows,
 * localizes the strings and assembles the menu entries.
 */
@Composable
fun rememberMenuBarModel(
    main: SharedMainViewModel,
    auth: SharedAuthViewModel,
    servers: List<VpnServer>,
    update: DesktopUpdateState,
): MenuBarModel {
    // Each flow is read through collectAsState, so a new value in any of them recomposes this
    // function and rebuilds the model.
    val connection by main.connectionState.collectAsState()
    val pin by main.selectedServer.collectAsState()
    val route by main.connectingRoute.collectAsState()
    val changingRegion by main.isChangingRegion.collectAsState()
    val geolocation by main.geolocation.collectAsState()
    val ipRefreshing by main.isGeolocationRefreshing.collectAsState()
    val realLocation by main.realUserLocation.collectAsState()
    val insideApp by auth.isInsideApp.collectAsState()
    val loggedIn by auth.isLoggedIn.collectAsState()

    // Double-VPN counts as soon as a connecting route exists, not only once Connected reports
    // multi-hop. A connection still in progress with a route already blocks country picks and
    // hides the checkmark.
    val inputs =
        MenuBarInputs(
            connection = connection,
            pin = pin,
            changingRegion = changingRegion,
            onDoubleVpn = route != null || (connection as? VpnConnectionState.Connected)?.isMultiHop == true,
            insideApp = insideApp,
            loggedIn = loggedIn,
            status = mapCardStatusInfo(connection, pin, realLocation, geolocation, ipRefreshing, route),
        )

    // Disconnecting replaces the mapped card text with the disconnecting label. All other states
    // go through mapCardStatusText with the via-country code, and the result feeds both the status
    // row and the tooltip.
    val statusText =
        if (connection is VpnConnectionState.Disconnecting) {
            stringResource(Res.string.servers_disconnecting_btn)
        } else {
            mapCardStatusText(connection, inputs.status.viaCountryCode)
        }

    // Windows gets the notification-area menu; other platforms get the full menu with the status
    // block and Quit at the bottom.
    val entries =
        if (DesktopOs.isWindows()) {
            // On Windows the status block is left out; its text only reaches the user through the
            // tooltip built below.
            notificationAreaEntries(inputs, servers, update)
        } else {
            statusEntries(inputs, statusText) +
                MenuBarEntry.Separator +
                connectionEntries(inputs) +
                MenuBarEntry.Separator +
                countriesSubmenu(inputs, servers) +
                MenuBarEntry.Separator +
                windowEntries(inputs, update) +
                MenuBarEntry.Separator +
                MenuBarEntry.Item(stringResource(Res.string.desktop_menu_bar_quit), MenuBarAction.Quit)
        }

    // The tooltip is the brand string, an em dash, then the status text. isRtl follows the JVM
    // default locale, so a right-to-left locale such as Arabic yields true.
    return MenuBarModel(
        isConnected = connection is VpnConnectionState.Connected,
        tooltip = "${stringResource(Res.string.brand_vaultvpn)} — $statusText",
        entries = entries,
        isError = connection is VpnConnectionState.Error,
        isRtl = !ComponentOrientation.getOrientation(Locale.getDefault()).isLeftToRight,
    )
}

/**
 * The Windows notification-area menu: flat, with no status block; the status summary is carried
 * by the tooltip instead.
 */
@Composable
private fun notificationAreaEntries(
    inputs: MenuBarInputs,
    servers: List<VpnServer>,
    update: DesktopUpdateState,
): List<MenuBarEntry> =
    windowEntries(inputs, update)
        .let { rows ->
            // The open row is marked as the menu's default item.
            listOf((rows.first() as MenuBarEntry.Item).copy(isDefault = true)) + rows.drop(1)
        } +
        MenuBarEntry.Separator +
        connectionEntries(inputs) +
        countriesSubmenu(inputs, servers) +
        MenuBarEntry.Separator +
        // Checked toggle that hides the tray icon.
        MenuBarEntry.Item(
            label = stringResource(Res.string.desktop_tray_show_icon),
            action = MenuBarAction.HideTrayIcon,
            checked = true,
        ) +
        MenuBarEntry.Separator +
        MenuBarEntry.Item(stringResource(Res.string.desktop_tray_exit), MenuBarAction.Quit)

/**
 * Produces the status rows in a fixed order: optional country line, the status text (always
 * present), an optional failure line, then an optional IP line.
 */
@Composable
private fun statusEntries(
    inputs: MenuBarInputs,
    statusText: String,
): List<MenuBarEntry> {
    val status = inputs.status
    // A null country code is passed as an empty string, and the blank name that results suppresses
    // the country row below.
    val countryName = rememberLocalizedCountryOnly(status.countryCode.orEmpty())

    // On a failed connection: the verdict, plus the reason only when it says more than the verdict.
    val failure =
        (inputs.connection as? VpnConnectionState.Error)?.let { error ->
            val cause = error.appError?.takeUnless { it is AppError.Unknown } ?: AppError.Vpn.ConnectionFailed
            // A missing or Unknown app error falls back to ConnectionFailed. As a result, the
            // verdict reads "connection lost" only for ConnectionLost and "connection failed" for
            // everything else.
            val verdict =
                if (cause == AppError.Vpn.ConnectionLost) {
                    stringResource(Res.string.error_connection_lost)
                } else {
                    stringResource(Res.string.error_connection_failed)
                }
            // The second line is dropped when the cause's message equals the verdict text, so a
            // plain failure shows only one line.
            MenuBarEntry.Info(verdict, AppErrorStrings.message(cause).takeUnless { it == verdict })
        }

    val ipLabel = stringResource(Res.string.servers_ip_label)
    return buildList {
        if (countryName.isNotBlank()) {
            // The flag prefix is left off when the country code is null or the converter returns
            // an empty string; in that case only the localized name is shown.
            val flag = status.countryCode?.let(::countryCodeToFlag).orEmpty()
            add(MenuBarEntry.Info(if (flag.isEmpty()) countryName else "$flag $countryName"))
        }
        add(MenuBarEntry.Info(statusText))
        failure?.let { add(it) }
        // The IP row appears only when the status carries an address.
        status.ip?.let { add(MenuBarEntry.Info("$ipLabel: $it")) }
    }
}

/** The connect/disconnect row, adapted to the pin and connection state, plus "change region". */
@Composable
private fun connectionEntries(inputs: MenuBarInputs): List<MenuBarEntry.Item> {
    // The when covers every connection state, so each state yields exactly one primary row.
    val primary =
        when (inputs.connection) {
            // Connect is offered after a disconnect or an error. It reads "connect" when a server
            // is pinned and "quick connect" otherwise, and it is enabled only inside the app.
            VpnConnectionState.Disconnected, is VpnConnectionState.Error -> {
                MenuBarEntry.Item(
                    label =
                        if (inputs.pin != null) {
                            stringResource(Res.string.servers_connect_btn)
                        } else {
                            stringResource(Res.string.desktop_menu_bar_quick_connect)
                        },
                    action = MenuBarAction.Connect,
                    enabled = inputs.insideApp,
                )
            }

            // While connecting, the primary row cancels the attempt, and it does so through the
            // same Disconnect action used when connected.
            VpnConnectionState.Connecting -> {
                MenuBarEntry.Item(
                    label = stringResource(Res.string.desktop_menu_bar_cancel_connection),
                    action = MenuBarAction.Disconnect,
                )
            }

            is VpnConnectionState.Connected -> {
                MenuBarEntry.Item(
                    label = stringResource(Res.string.servers_disconnect_btn),
                    action = MenuBarAction.Disconnect,
                )
            }

            // The disconnect row stays visible but disabled while a disconnect is in progress.
            VpnConnectionState.Disconnecting -> {
                MenuBarEntry.Item(
                    label = stringResource(Res.string.servers_disconnect_btn),
                    action = MenuBarAction.Disconnect,
                    enabled = false,
                )
            }
        }

    // Change region is enabled only when inside the app, fully connected, and no region change is
    // already running.
    val changeRegion =
        MenuBarEntry.Item(
            label = stringResource(Res.string.desktop_menu_bar_change_region),
            action = MenuBarAction.ChangeRegion,
            enabled = inputs.insideApp && inputs.connection is VpnConnectionState.Connected && !inputs.changingRegion,
        )

    // The list always holds exactly two items: the primary row, then change region.
    return listOf(primary, changeRegion)
}

/**
 * Builds the countries submenu from the server list, optionally split into free and premium
 * sections with headers.
 */
@Composable
private fun countriesSubmenu(
    inputs: MenuBarInputs,
    servers: List<VpnServer>,
): MenuBarEntry.Submenu {
    // The pools are remembered with servers as the key, so they are regrouped only when that list
    // changes.
    val pools = remember(servers) { MenuCountryPools.of(servers) }
    // One enablement value is shared by every country item.
    val canPick = canPickCountry(inputs)
    // The country holding the server in use gets the checkmark; null on double-VPN.
    val inUseId = inUseServerId(inputs)

    // Free/premium sections appear only when both pools have countries.
    val splitTiers = pools.free.isNotEmpty() && pools.premium.isNotEmpty()
    val freeHeader = stringResource(Res.string.desktop_menu_bar_free_servers)
    val premiumHeader = stringResource(Res.string.desktop_menu_bar_premium_servers)

    val submenuEntries =
        buildList {
            // With only one non-empty pool, the submenu is a flat list of that pool's countries,
            // with no headers or separator.
            if (splitTiers) add(MenuBarEntry.Header(freeHeader))
            pools.free.forEach { add(countriesSubmenuItem(canPick, inUseId, it, premium = false)) }
            if (splitTiers) {
                add(MenuBarEntry.Separator)
                add(MenuBarEntry.Header(premiumHeader))
            }
            // Premium items carry premium = true in their ConnectCountry action, so the handler
            // can tell the tiers apart.
            pools.premium.forEach { add(countriesSubmenuItem(canPick, inUseId, it, premium = true)) }
        }

    return MenuBarEntry.Submenu(
        label = stringResource(Res.string.servers_countries),
        entries = submenuEntries,
    )
}

/**
 * Whether a country item may run: not on double-VPN, not while changing region, and not while
 * connecting or disconnecting.
 */
private fun canPickCountry(inputs: MenuBarInputs): Boolean =
    inputs.insideApp &&
        (
            when (inputs.connection) {
                // Any country may be chosen from a disconnected or failed state, provided the user
                // is inside the app.
                VpnConnectionState.Disconnected, is VpnConnectionState.Error -> {
                    true
                }

                is VpnConnectionState.Connected -> {
                    // While connected, switching country is blocked during a region change or on
                    // double-VPN.
                    !inputs.changingRegion && !inputs.onDoubleVpn
                }

                // In-progress transitions disable every country item.
                VpnConnectionState.Connecting, VpnConnectionState.Disconnecting -> {
                    false
                }
            }
        )

/** The id of the server that is in use now, or null when none is or on double-VPN. */
private fun inUseServerId(inputs: MenuBarInputs): String? {
    // Connecting counts as live, so the pinned country is already checked while the connection is
    // still being set up.
    val live =
        inputs.connection is VpnConnectionState.Connected ||
            inputs.connection is VpnConnectionState.Connecting
    // For example, a Connected state with pin id "a1" and no double-VPN returns "a1". The same pin
    // while Disconnected, or on double-VPN, returns null.
    return inputs.pin?.id?.takeIf { live && !inputs.onDoubleVpn }
}

@Composable
private fun windowEntries(
    inputs: MenuBarInputs,
    updateState: DesktopUpdateState,
): List<MenuBarEntry> {
    // Open must stay the first row, because notificationAreaEntries casts the first row to Item
    // and marks it as the default.
    val open = MenuBarEntry.Item(stringResource(Res.string.desktop_menu_bar_open), MenuBarAction.OpenWindow)
    // Sign-in is offered only while logged out.
    val signIn =
        if (!inputs.loggedIn) {
            MenuBarEntry.Item(stringResource(Res.string.desktop_menu_bar_sign_in), MenuBarAction.SignIn)
        } else {
            null
        }
    // An offered update opens the window.
    val update =
        offeredUpdateVersion(updateState)?.let { version ->
            MenuBarEntry.Item(
                label = stringResource(Res.string.desktop_menu_bar_update, version),
                action = MenuBarAction.OpenWindow,
            )
        }
    // listOfNotNull drops the absent rows, so the result holds between one and three items.
    return listOfNotNull(open, signIn, update)
}

/** The newer version to advertise, or null when the update state offers none. */
private fun offeredUpdateVersion(state: DesktopUpdateState): String? =
    when (state) {
        is DesktopUpdateState.Available -> state.version
        is DesktopUpdateState.Downloading -> state.version
        is DesktopUpdateState.Ready -> state.version
        is DesktopUpdateState.Blocked -> state.version
        else -> null
    }

/**
 * A country is checked when its server ids include the in-use server id. A null id checks nothing,
 * and the enabled flag is the shared canPick value.
 */
private fun countriesSubmenuItem(
    canPick: Boolean,
    inUseId: String?,
    country: MenuCountry,
    premium: Boolean,
) = MenuBarEntry.Item(
    label = country.label,
    action = MenuBarAction.ConnectCountry(country.key, premium),
    enabled = canPick,
    checked = inUseId != null && country.serverIds.contains(inUseId),
)
