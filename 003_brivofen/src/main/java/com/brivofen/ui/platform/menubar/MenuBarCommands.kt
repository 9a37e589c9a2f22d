/*
 * Turns menu-bar clicks into calls on the shared main and auth view models and the VPN controller,
 * and watches tunnel states so it can report a drop that nobody asked for. Connect-like actions
 * stamp connectRequested with a monotonic time mark, and a manual disconnect sets
 * disconnectRequested. onConnectionState reads these flags when the tunnel settles and then clears
 * them, so it must receive every state transition in order. raiseForAnswer uses up the stamp to
 * choose how to show the window, and onMenuOpened limits geolocation refreshes with its own time
 * mark.
 */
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
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/**
 * Команды меню-бара: разбирает клики пунктов меню ([perform]) и переходы
 * состояния туннеля ([onConnectionState]). Помнит, запрашивал ли
 * подключение жест из меню, было ли отключение ручным и поднимался ли
 * туннель на самом деле. Собственного состояния VPN этот класс не держит.
 */
internal class MenuBarCommands(
    private val main: SharedMainViewModel,
    private val auth: SharedAuthViewModel,
    private val vpn: VpnController,
    private val servers: () -> List<VpnServer>,
    private val quitFallback: () -> Unit,
    private val onUnaskedDrop: () -> Unit,
) {
    /** Попытка подключения, которую попросили из меню, и когда. */
    private var connectRequested: TimeMark? = null

    /** Отключение запрошено руками, так что сброс не считается внезапным. */
    private var disconnectRequested = false

    /** Туннель реально стоял поднятым, а не просто «запрошен». */
    private var tunnelWasUp = false

    /** Когда меню в последний раз подтягивало геолокацию; null - ещё не было. */
    private var lastGeolocationRefresh: TimeMark? = null

    /** Туннель покоится: отключён или упал с ошибкой. */
    private val isIdle: Boolean
        get() = main.connectionState.value.let {
            // Connecting and Disconnecting count as busy, so connect() ignores clicks while either
            // state lasts.
            it is VpnConnectionState.Disconnected || it is VpnConnectionState.Error
        }

    /** Подключаться из меню можно только изнутри приложения. */
    private val mayConnect: Boolean
        get() = auth.isInsideApp.value

    /**
     * Разбирает клик пункта меню-бара. Пока висит критическое событие
     * подключения, попытки подключиться только показывают окно.
     */
    fun perform(action: MenuBarAction) {
        // This check runs before dispatch, so while a critical event is pending, Connect,
        // ChangeRegion and ConnectCountry only show the window; Disconnect, Unblock and the other
        // actions still run.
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
                // Показываем окно и, если приложение уже открыто, запускаем веб-вход.
                DesktopMainWindow.show()
                if (auth.isInsideApp.value) {
                    auth.launchWebAuth()
                }
            }
            MenuBarAction.Quit -> {
                // Сначала штатное завершение через AppKit, иначе запасной выход.
                if (!MacAppKit.terminateApp()) {
                    quitFallback()
                }
            }
            MenuBarAction.HideTrayIcon -> {
                MenuBarExtraPreferences.shown = false
                // Спрятав иконку, не оставляем приложение без видимого окна.
                if (DesktopMainWindow.phase.value != DesktopMainWindow.Phase.Shown) {
                    DesktopMainWindow.show()
                }
            }
        }
    }

    /**
     * Подтягивает окно для ответа пользователю. Если подключение недавно
     * запросили из меню, окно показывается без подъёма, иначе - только
     * если оно закрыто.
     */
    fun raiseForAnswer() {
        // With a menu connect 2 minutes ago this gives true, and with one 4 minutes ago it gives
        // false; with no stamp, null == true gives false.
        val fromMenu = connectRequested
            ?.let { it.elapsedNow() < MENU_ANSWER_WINDOW } == true
        // The stamp is cleared in every case, so one menu gesture gets at most one unraised
        // answer.
        connectRequested = null
        if (fromMenu) {
            DesktopMainWindow.show(raise = false)
        } else {
            DesktopMainWindow.showIfClosed()
        }
        // The dock bounces in both branches; onConnectionState clears it once the state becomes
        // Connected.
        DockAttention.bounce()
    }

    /**
     * Отслеживает переходы состояния туннеля и сообщает о сбросе,
     * которого никто не запрашивал.
     */
    fun onConnectionState(state: VpnConnectionState) {
        when (state) {
            is VpnConnectionState.Connected -> {
                connectRequested = null
                tunnelWasUp = true
                DockAttention.clear()
            }
            // An Error keeps any pending stamp, so a failure during a menu-requested attempt or
            // region change is not counted as a drop; a Disconnected clears the stamp first, so
            // only disconnectRequested can suppress the report.
            VpnConnectionState.Disconnected, is VpnConnectionState.Error -> {
                if (state is VpnConnectionState.Disconnected) {
                    connectRequested = null
                }
                val dropped = !disconnectRequested &&
                    connectRequested == null
                // Сообщаем о внезапном сбросе, только когда окна не видно.
                if (tunnelWasUp && dropped && DesktopMainWindow.isOutOfSight()) {
                    onUnaskedDrop()
                }
                // Both flags reset on every settled state, so the next session starts with no
                // memory of this one.
                tunnelWasUp = false
                disconnectRequested = false
            }
            // Transitional states leave all flags untouched, so a disconnect request survives
            // until the tunnel settles.
            VpnConnectionState.Connecting, VpnConnectionState.Disconnecting -> Unit
        }
    }

    /**
     * При открытии меню обновляет геолокацию, если туннель покоится,
     * обновление не идёт, пользователь вошёл и с прошлого раза прошёл
     * интервал.
     */
    fun onMenuOpened() {
        val state = main.connectionState.value
        // Only Connected or Disconnected allow a refresh; Error and transitional states never
        // trigger one.
        val settled = (state is VpnConnectionState.Connected ||
            state is VpnConnectionState.Disconnected) &&
            !main.isGeolocationRefreshing.value
        // When no refresh has happened yet, the mark is null and the refresh counts as due.
        val due = lastGeolocationRefresh?.let {
            it.elapsedNow() >= GEOLOCATION_REFRESH_INTERVAL
        } != false
        if (settled && due && auth.isLoggedIn.value) {
            // The mark is set before the request, so opening the menu again within a minute does
            // not send a second refresh.
            lastGeolocationRefresh = TimeSource.Monotonic.markNow()
            main.refreshGeolocation()
        }
    }

    private fun connect() {
        if (!isIdle || !mayConnect) return
        // The stamp is set before the toggle, so the Connected or Error state that follows sees
        // the attempt as one the menu asked for.
        markConnectRequested()
        main.toggleConnection()
    }

    /**
     * Отключает сессию или, если сессии нет, но kill switch блокирует
     * трафик, снимает блокировку напрямую через контроллер.
     */
    private fun disconnect() {
        val state = main.connectionState.value
        // An active or starting session is ended through the view model; otherwise the controller
        // is called directly, and only while the kill switch is blocking.
        val where = state is VpnConnectionState.Connected ||
            state is VpnConnectionState.Connecting
        if (!where && !vpn.killSwitchBlocking.value) return
        // The flag is set before either call, so the Disconnected state that follows is not
        // reported as a sudden drop.
        disconnectRequested = true
        if (where) {
            main.toggleConnection()
        } else {
            vpn.disconnect()
        }
    }

    private fun changeRegion() {
        // A region change from the menu needs a Connected tunnel and an in-app user; otherwise the
        // click does nothing.
        if (main.connectionState.value !is VpnConnectionState.Connected || !mayConnect) return
        markConnectRequested()
        main.changeRegion()
    }

    private fun connectCountry(action: MenuBarAction.ConnectCountry) {
        val state = main.connectionState.value
        // Клик по стране при подключении переключает регион того же туннеля.
        val switchingFromConnected = state is VpnConnectionState.Connected &&
            !state.isMultiHop &&
            !main.isChangingRegion.value
        // The group stays null when connecting is not allowed or the tunnel is busy; a group
        // without a tappableServer also ends the click here.
        val group = if (mayConnect && (isIdle || switchingFromConnected)) countryGroup(action) else null
        val server = group?.tappableServer
        if (group == null || server == null) return
        // Уже подключены к серверу этой страны - переключаться некуда.
        if (switchingFromConnected && group.servers.any { it.id == main.selectedServer.value?.id }) return
        // Both branches stamp the request; a locked server only reports that premium is required,
        // and nothing is selected or connected.
        if (server.locked) {
            markConnectRequested()
            main.reportPremiumRequired()
        } else {
            markConnectRequested()
            main.selectServer(server)
            // When connected, the region of the running tunnel is changed to the chosen server;
            // when idle, a new connection is started.
            if (switchingFromConnected) {
                main.changeRegion(server)
            } else {
                main.toggleConnection()
            }
        }
    }

    /** Группа страны из видимых серверов нужного пула (платного или бесплатного). */
    private fun countryGroup(action: MenuBarAction.ConnectCountry): CountryGroup? =
        servers()
            .filter { it.isVisible && ((it.tier != ServerTier.FREE) == action.premiumPool) }
            .toCountryGroups()
            .firstOrNull { it.country == action.countryKey }

    private fun markConnectRequested() {
        connectRequested = TimeSource.Monotonic.markNow()
    }

    /** Действия, которые начинают попытку подключения. */
    private val MenuBarAction.startsAttempt: Boolean
        get() = this == MenuBarAction.Connect ||
            this == MenuBarAction.ChangeRegion ||
            this is MenuBarAction.ConnectCountry

    /**
     * The answer window is three times longer than the refresh interval; the two timers are
     * separate and do not share marks.
     */
    private companion object {
        /** Окно жеста, внутри которого исход подтягивает окно. */
        val MENU_ANSWER_WINDOW = 3.minutes

        /** Минимальный интервал между обновлениями геолокации из меню. */
        val GEOLOCATION_REFRESH_INTERVAL = 1.minutes
    }
}
