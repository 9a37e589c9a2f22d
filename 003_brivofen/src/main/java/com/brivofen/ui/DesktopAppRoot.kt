/*
 * Builds the root of the desktop Compose UI. It first provides desktop composition locals: an OS
 * theme that is polled, a lifecycle owner that follows main-window visibility, the UI font and
 * flag-emoji support. Then it applies the window-close effect and the selected locale, and renders
 * the shared app root with a desktop PlatformShell. Control runs DesktopAppRoot →
 * ProvideDesktopPlatformLocals → UiLocaleScope → DesktopAppRootContent. That last step bootstraps
 * DesktopUiGraph, installs the back-shortcut key dispatcher and ties window focus regain to
 * session and stats refreshes. DesktopMainWindow.phase is the shared state that drives the content
 * lifecycle.
 */
package com.brivofen.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.SystemTheme
import androidx.compose.ui.LocalSystemTheme
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle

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
import com.brivofen.ui.platform.desktopKillSwitchToggle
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

import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import org.jetbrains.skiko.currentSystemTheme

/**
 * Entry composable for the desktop window. A null window means no caption theme effect is offered
 * to the shell.
 */
@Composable
fun DesktopAppRoot(window: Window? = null) {
    // The platform locals (system theme, visibility lifecycle, fonts) are
    // provided before anything else so the tree that follows sees them.
    ProvideDesktopPlatformLocals {
        MainWindowCloseEffect()
        // collectAsStateWithLifecycle reads LocalLifecycleOwner, which is the visibility-driven
        // owner provided above. Language updates are therefore collected only while that owner is
        // at least STARTED.
        val selectedLanguage by DesktopLanguageState.selected.collectAsStateWithLifecycle()
        UiLocaleScope(selectedLanguage) {
            DesktopAppRootContent(window)
        }
    }
}

/** Provides the desktop-specific composition locals to [content]. */
@Composable
private fun ProvideDesktopPlatformLocals(content: @Composable () -> Unit) {
    // The provider values are computed before they take effect. rememberVisibilityLifecycleOwner
    // therefore still reads the outer host LocalLifecycleOwner, not the one it is about to
    // replace.
    CompositionLocalProvider(
        LocalSystemTheme provides rememberLiveSystemTheme(),
        LocalLifecycleOwner provides rememberVisibilityLifecycleOwner(),
        LocalUiFontFamily provides rememberDesktopUiFontFamily(),
        // Flag emoji are not rendered when Windows text rendering is in use.
        LocalRendersFlagEmoji provides !rendersWindowsText,
        content = content,
    )
}

/** How often the OS theme is polled. */
private const val APPEARANCE_POLL_INTERVAL_MS = 2_000L

/** The escape control character. */
private const val ESCAPE_CHAR = '\u001b'

/**
 * Tracks the OS [SystemTheme] (polled) as Compose state so the app re-themes
 * when the OS theme changes. It seeds from [LocalSystemTheme] and keeps the
 * last known value when a reading returns `SystemTheme.Unknown`. The reading
 * runs on [Dispatchers.IO]; only the state write reaches Compose.
 */
@Composable
private fun rememberLiveSystemTheme(): SystemTheme {
    // The seed is read once: remember keeps the first value, so later changes to the outer
    // LocalSystemTheme are ignored.
    val seed = LocalSystemTheme.current
    val liveTheme = remember { mutableStateOf(seed) }
    // Keyed on Unit, so one polling loop lives as long as this composition. Cancellation lands at
    // delay or at the IO switch.
    LaunchedEffect(Unit) {
        while (true) {
            // The delay comes before the first read, so the seed stays in effect for the first two
            // seconds.
            delay(APPEARANCE_POLL_INTERVAL_MS)
            val read = withContext(Dispatchers.IO) { currentSystemTheme.toComposeSystemTheme() }
            // An Unknown reading must not overwrite a known light/dark value.
            if (read != SystemTheme.Unknown || liveTheme.value == SystemTheme.Unknown) {
                liveTheme.value = read
            }
        }
    }
    return liveTheme.value
}

/** Maps skiko's [org.jetbrains.skiko.SystemTheme] onto Compose's [SystemTheme]. */
internal fun org.jetbrains.skiko.SystemTheme.toComposeSystemTheme(): SystemTheme =
    when (this) {
        // The when is exhaustive without an else, so a new skiko constant stops compilation
        // instead of mapping silently.
        org.jetbrains.skiko.SystemTheme.LIGHT -> SystemTheme.Light
        org.jetbrains.skiko.SystemTheme.DARK -> SystemTheme.Dark
        org.jetbrains.skiko.SystemTheme.UNKNOWN -> SystemTheme.Unknown
    }

/**
 * A [LifecycleOwner] whose state follows the host lifecycle combined with the
 * main window phase (`DesktopMainWindow.phase`), so the content sees a state
 * that reflects whether the main window is visible.
 */
@Composable
private fun rememberVisibilityLifecycleOwner(): LifecycleOwner {
    val hostLifecycle = LocalLifecycleOwner.current.lifecycle
    // The owner is created once, with the state derived at first composition, so content never
    // starts from an undefined state.
    val owner = remember { WindowVisibilityLifecycleOwner(liveContentState(hostLifecycle)) }
    // Runs after every applied recomposition. The owner catches up with the current host state and
    // phase even before the combined flow emits.
    SideEffect { owner.moveTo(liveContentState(hostLifecycle)) }
    LaunchedEffect(owner, hostLifecycle) {
        // combine emits whenever either the host state or the window phase changes. The effect
        // restarts if the host lifecycle instance changes.
        combine(
            hostLifecycle.currentStateFlow,
            DesktopMainWindow.phase,
            transform = { hostState, phase -> DesktopMainWindow.lifecycleState(hostState, phase) },
        ).collect { state ->
            owner.moveTo(state)
        }
    }
    // Destroying the owner on dispose ends the lifecycle for anything still observing it.
    DisposableEffect(owner) { onDispose { owner.moveTo(Lifecycle.State.DESTROYED) } }
    return owner
}

/** The content's lifecycle state, derived from the host state and the main window phase. */
private fun liveContentState(host: Lifecycle): Lifecycle.State =
    DesktopMainWindow.lifecycleState(host.currentState, DesktopMainWindow.phase.value)

@Composable
private fun DesktopAppRootContent(window: Window?) {
    // Both calls run in order in one coroutine, so the URI handler is installed only after
    // bootstrap returns. Keyed on Unit, this runs once per entry into composition.
    LaunchedEffect(Unit) {
        DesktopUiGraph.bootstrap()
        DesktopUriHandler.install()
    }
    // Installs the app-level back keyboard shortcut.
    DesktopBackShortcutEffect()

    val authViewModel = desktopAuthViewModel()
    val mainViewModel = desktopMainViewModel()
    val windowInfo = LocalWindowInfo.current
    // Reacts to the window regaining focus.
    LaunchedEffect(windowInfo) {
        // drop(1) skips the focus value present at start, and filter keeps only gains. Example:
        // the window starts focused and emits true, which is dropped. It then goes false, which is
        // filtered out, and back to true. That true triggers both refresh calls.
        snapshotFlow { windowInfo.isWindowFocused }
            .drop(1)
            .filter { focused -> focused }
            .collect {
                if (authViewModel.isLoggedIn.value) mainViewModel.refreshGeolocation()
                authViewModel.checkSession(true)
            }
    }
    // Keeps the session checked while the window is minimized.
    SessionCheckWhileMinimized(authViewModel)

    SharedBrivoFenRoot(
        graph = DesktopUiGraph,
        shell = rememberDesktopPlatformShell(mainViewModel, window),
        authViewModel = authViewModel,
        mainViewModel = mainViewModel,
    )
}

/**
 * Assembles the desktop PlatformShell, rebuilding it only when the view model, the theme window or
 * updater support changes.
 */
@Composable
private fun rememberDesktopPlatformShell(
    mainViewModel: SharedMainViewModel,
    window: Window?,
): PlatformShell {
    val uiGraph = DesktopUiGraph
    // The caption theme effect only applies on Windows and macOS.
    val theme = if (window != null && (DesktopOs.isWindows || DesktopOs.isMac)) window else null
    // Read on every recomposition. A change in updater support is a remember key, so the shell is
    // rebuilt with or without the updater row and dialogs.
    val updaterSupported = uiGraph.updater.isSupported
    return remember(mainViewModel, theme, updaterSupported) {
        // languageLabel is a composable lambda that collects the selected language itself. A
        // language change therefore updates the label without rebuilding the shell.
        PlatformShell(
            mapScreen = { slotState -> DesktopMapScreen(mainViewModel, slotState) },
            requestAppUnlock = { onUnlocked -> onUnlocked() },
            appSettingsBiometricGate = null,
            languageLabel = {
                val option by DesktopLanguageState.selected.collectAsStateWithLifecycle()
                option.label()
            },
            shareText = null,
            languageSheet = DesktopAppRootSingletons.languageSheet,
            addWidget = null,
            connectionHaptics = null,
            killSwitchToggle = desktopKillSwitchToggle(),
            applySystemBars = if (theme == null) null else { dark: Boolean ->
                if (DesktopOs.isMac) MacOsAppearanceThemeEffect(dark)
                else WindowsCaptionThemeEffect(theme, dark)
            },
            updateDialog = if (updaterSupported) DesktopAppRootSingletons.updateDialog else null,
            aboutUpdateRow = if (updaterSupported) DesktopAppRootSingletons.updateRow else null,
            openLogsFolder = DesktopLogsFolder::open,
            menuBarExtraRow = if (MacStatusItem.isSupported || WindowsTrayIcon.isSupported) DesktopAppRootSingletons.menuBarSettingsRow else null,
            webCabinetView = DesktopAppRootSingletons.cabinetBrowser,
            webCabinetRequests = uiGraph.webCabinetRequests,
        )
    }
}

@Composable
private fun DesktopMapScreen(
    mainViewModel: SharedMainViewModel,
    slotState: MapScreenSlotState,
) {
    // Thin adapter so that mapContent passes the shell's slot state straight to the shared map
    // screen.
    SharedServersMapScreen(
        mainViewModel = mainViewModel,
        slotState = slotState,
    )
}

/** Routes key events to [DesktopBackShortcut] through an AWT [KeyEventDispatcher]; removed on dispose. */
@Composable
private fun DesktopBackShortcutEffect() {
    DisposableEffect(Unit) {
        // If no focus manager is available, the failure is logged and fm stays null. The
        // dispatcher is then never added, and onDispose has nothing to remove.
        val fm =
            runCatching { KeyboardFocusManager.getCurrentKeyboardFocusManager() }
                .onFailure {
                    UiLog.w("DesktopAppRoot: no AWT focus manager, the back chord is off (${it.message})")
                }.getOrNull()
        // Under the AWT contract, a true return from dispatchKeyEvent stops further dispatch of
        // that event. What handle returns therefore decides whether the key reaches the UI.
        val dispatcher = KeyEventDispatcher { event -> DesktopBackShortcut.handle(event) }
        fm?.addKeyEventDispatcher(dispatcher)
        // Removal uses the same dispatcher instance that was added, so leaving composition
        // unregisters exactly this listener.
        onDispose {
            val nullable: KeyboardFocusManager? = fm
            nullable?.removeKeyEventDispatcher(dispatcher)
        }
    }
}
