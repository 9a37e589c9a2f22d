package com.brivofen.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.LocalSystemTheme
import androidx.compose.ui.SystemTheme
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner

import com.brivofen.ui.auth.SessionCheckWhileMinimized
import com.brivofen.ui.designsystem.LocalRendersFlagEmoji
import com.brivofen.ui.designsystem.LocalUiFontFamily
import com.brivofen.ui.designsystem.rememberDesktopUiFontFamily
import com.brivofen.ui.designsystem.rendersWindowsText
import com.brivofen.ui.di.DesktopUiGraph
import com.brivofen.ui.di.desktopAuthViewModel
import com.brivofen.ui.di.desktopMainViewModel
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.navigation.MapScreenSlotState
import com.brivofen.ui.navigation.PlatformShell
import com.brivofen.ui.navigation.SharedBrivoFenRoot
import com.brivofen.ui.platform.DesktopMainWindow
import com.brivofen.ui.platform.MacOsAppearanceThemeEffect
import com.brivofen.ui.platform.WindowsCaptionThemeEffect
import com.brivofen.ui.platform.macos.MacStatusItem
import com.brivofen.ui.platform.windows.WindowsTrayIcon
import com.brivofen.ui.servers.SharedServersMapScreen
import com.brivofen.ui.settings.DesktopLanguageState
import com.brivofen.ui.settings.label
import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopOs

import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.Window

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.withContext

import org.jetbrains.skiko.currentSystemTheme

/** Poll period for the OS dark/light mode (see [rememberLiveSystemTheme]). */
private const val APPEARANCE_POLL_INTERVAL_MS = 2_000L

@Composable
fun DesktopAppRoot(window: Window? = null) {
    ProvideDesktopPlatformLocals {
        MainWindowCloseEffect()
        // The selected UI language drives the locale scope of the content.
        val languageOption by DesktopLanguageState.selected.collectAsStateWithLifecycle()
        // The language is collected through the visibility owner provided above, so updates pause
        // while that owner is below STARTED.
        UiLocaleScope(languageOption) {
            DesktopAppRootContent(window)
        }
    }
}

/** Desktop composition locals. */
@Composable
private fun ProvideDesktopPlatformLocals(content: @Composable () -> Unit) {
    CompositionLocalProvider(
        LocalSystemTheme provides rememberLiveSystemTheme(),
        // Gate Lifecycle-aware collectors to the main window state.
        LocalLifecycleOwner provides rememberVisibilityLifecycleOwner(),
        LocalUiFontFamily provides rememberDesktopUiFontFamily(),
        LocalRendersFlagEmoji provides !rendersWindowsText,
        content = content,
    )
}

/**
 * The system theme kept live for the whole session: seeded from
 * [LocalSystemTheme], then re-read from Skiko's current system theme every
 * [APPEARANCE_POLL_INTERVAL_MS] on the IO dispatcher. While the reading is
 * `Unknown` the last concrete theme is kept.
 */
@Composable
private fun rememberLiveSystemTheme(): SystemTheme {
    val seed = LocalSystemTheme.current
    val theme = remember { mutableStateOf(seed) }
    LaunchedEffect(Unit) {
        while (true) {
            // The first poll runs only after one interval, so the seed theme is shown for the
            // first two seconds.
            delay(APPEARANCE_POLL_INTERVAL_MS)
            // Skiko's theme reading runs on the IO dispatcher, so the poll stays off the UI
            // thread.
            val reading = withContext(Dispatchers.IO) {
                toComposeSystemTheme(currentSystemTheme)
            }
            // An Unknown reading never replaces a concrete theme.
            if (reading != SystemTheme.Unknown || theme.value == SystemTheme.Unknown) {
                theme.value = reading
            }
        }
    }
    return theme.value
}

private fun toComposeSystemTheme(theme: org.jetbrains.skiko.SystemTheme): SystemTheme =
    when (theme) {
        org.jetbrains.skiko.SystemTheme.LIGHT -> SystemTheme.Light
        org.jetbrains.skiko.SystemTheme.DARK -> SystemTheme.Dark
        org.jetbrains.skiko.SystemTheme.UNKNOWN -> SystemTheme.Unknown
    }

/**
 * Lifecycle owner driven by both the host lifecycle and the main window phase,
 * combined through [DesktopMainWindow.lifecycleState]. It is moved to
 * DESTROYED when it leaves the composition.
 */
@Composable
private fun rememberVisibilityLifecycleOwner(): LifecycleOwner {
    // This is called while the provider's values are built, outside the provider, so this reads
    // the host owner, not the visibility owner it replaces.
    val hostLifecycle = LocalLifecycleOwner.current.lifecycle
    // The starting state is computed at creation, so the first frame already has the right state
    // before any effect runs.
    val owner = remember { WindowVisibilityLifecycleOwner(liveContentState(hostLifecycle)) }
    // Corrects the state on every recomposition.
    SideEffect { owner.moveTo(liveContentState(hostLifecycle)) }
    // Follows host lifecycle and window phase changes, which recompose nothing themselves.
    LaunchedEffect(owner, hostLifecycle) {
        combine(hostLifecycle.currentStateFlow, DesktopMainWindow.phase) { hostState, phase ->
            DesktopMainWindow.lifecycleState(hostState, phase)
        }.collect { owner.moveTo(it) }
    }
    DisposableEffect(owner) {
        // Moving to DESTROYED ends every lifecycle-bound collector under this owner once the root
        // leaves the composition.
        onDispose { owner.moveTo(Lifecycle.State.DESTROYED) }
    }
    return owner
}

/**
 * This reads the window phase's current value at once, without waiting for the flow to emit.
 */
private fun liveContentState(host: Lifecycle): Lifecycle.State =
    DesktopMainWindow.lifecycleState(host.currentState, DesktopMainWindow.phase.value)

/**
 * Desktop-only app wiring: bootstraps the graph and installs the URI handler,
 * then renders the shared app root with the desktop [PlatformShell].
 */
@Composable
private fun DesktopAppRootContent(window: Window?) {
    val graph = DesktopUiGraph
    // Bootstrap finishes before the URI handler is installed, and this runs once each time the
    // content enters the composition.
    LaunchedEffect(Unit) {
        graph.bootstrap()
        DesktopUriHandler.install()
    }
    // Window-level Back shortcut.
    DesktopBackShortcutEffect()
    val authViewModel = desktopAuthViewModel()
    val mainViewModel = desktopMainViewModel()
    // On each focus gain (the initial value is skipped): refresh the
    // geolocation when logged in and re-check the session.
    val info = LocalWindowInfo.current
    // The effect is keyed on the window info, so a new info object restarts the focus collector.
    LaunchedEffect(info) {
        snapshotFlow { info.isWindowFocused }
            .drop(1)
            .filter { it }
            .collect {
                // The geolocation is refreshed only when logged in. The session check runs on
                // every focus gain.
                if (authViewModel.isLoggedIn().value) mainViewModel.refreshGeolocation()
                authViewModel.checkSession(true)
            }
    }
    SessionCheckWhileMinimized(authViewModel)
    SharedBrivoFenRoot(
        graph = graph,
        shell = rememberDesktopPlatformShell(mainViewModel, window),
        authViewModel = authViewModel,
        mainViewModel = mainViewModel,
    )
}

/**
 * The desktop platform-UI bundle, rebuilt when the view model, the caption
 * window or the updater support changes.
 */
@Composable
private fun rememberDesktopPlatformShell(mainViewModel: SharedMainViewModel, window: Window?): PlatformShell {
    val graph = DesktopUiGraph
    // Window chrome applies on Windows and macOS only.
    val captionWindow = window?.takeIf { DesktopOs.isWindows() || DesktopOs.isMac() }
    // Updater slots are offered only when the desktop updater supports this install.
    val updaterAvailable = graph.updater.isSupported
    // The keys are read on every recomposition, but the shell is rebuilt only when one of them
    // changes. Its lambdas capture the view model and the window.
    return remember(mainViewModel, captionWindow, updaterAvailable) {
        PlatformShell(
            mapScreen = { slot -> DesktopMapScreen(mainViewModel, slot) },
            // Unlock gate: proceeds at once on desktop.
            { onUnlocked -> onUnlocked() },
            null,
            // The picker label under the active locale.
            {
                // Because the label collects the language inside the slot, it follows language
                // changes without the shell being rebuilt.
                val selected by DesktopLanguageState.selected.collectAsStateWithLifecycle()
                selected.label()
            },
            null,
            { _ -> },
            openSystemVpnSettings = null,
            splitTunnelingScreen = null,
            captionThemeEffect = captionWindow?.let { w ->
                { dark -> if (DesktopOs.isMac()) MacOsAppearanceThemeEffect(dark) else WindowsCaptionThemeEffect(w, dark) }
            },
            checkForUpdates = if (updaterAvailable) { {} } else null,
            updateBanner = if (updaterAvailable) { {} } else null,
            openLogsFolder = DesktopLogsFolder::open,
            statusIconMenu = if (MacStatusItem.isSupported() || WindowsTrayIcon.isSupported()) { {} } else null,
            connectionBadge = { _, _ -> },
            webCabinetRequests = graph.webCabinetRequests,
            supportsAlwaysOnVpn = false,
            supportsSplitTunneling = false,
            tunnelAvailable = graph.tunnelAvailable,
            supportsWindowChrome = true,
        )
    }
}

@Composable
private fun DesktopMapScreen(mainViewModel: SharedMainViewModel, slot: MapScreenSlotState) {
    SharedServersMapScreen(mainViewModel, slot)
}

/**
 * Installs an AWT key dispatcher that hands key events to
 * [DesktopBackShortcut] while this composable is in the composition.
 * Without a keyboard focus manager the shortcut stays off.
 */
@Composable
private fun DesktopBackShortcutEffect() {
    DisposableEffect(Unit) {
        // Any failure here leaves the manager null, so the add and remove calls below do nothing.
        val manager = try {
            KeyboardFocusManager.getCurrentKeyboardFocusManager()
        } catch (e: Throwable) {
            UiLog.w("DesktopAppRoot: no AWT focus manager, the back chord is off (${e.message})")
            null
        }
        // The same dispatcher instance must be passed to remove, so it is created once per effect.
        val dispatcher = KeyEventDispatcher { event -> DesktopBackShortcut.handle(event) }
        manager?.addKeyEventDispatcher(dispatcher)
        onDispose { manager?.removeKeyEventDispatcher(dispatcher) }
    }
}
