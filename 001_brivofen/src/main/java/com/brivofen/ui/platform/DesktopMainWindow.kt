package com.brivofen.ui.platform

import androidx.lifecycle.Lifecycle
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isMetaPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import com.brivofen.ui.platform.macos.MacAppKit
import com.brivofen.ui.platform.windows.WindowsTrayIcon
import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopOs
import java.awt.Desktop
import java.awt.Frame
import java.awt.Window
import java.awt.desktop.AppReopenedListener
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.SwingUtilities
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Tracks and controls whether the desktop main window is visible.
 *
 * Where [closesToBackground] holds, closing the window hides it instead of
 * quitting; [show] brings it back.
 */
object DesktopMainWindow {

    /**
     * Hiding is two steps: [requestClose] moves `Shown` to `Hiding`, and
     * [completeHide] moves `Hiding` to `Hidden` once the window has gone away.
     */
    enum class Phase { Shown, Hiding, Hidden }

    private val _phase = MutableStateFlow(Phase.Shown)

    /** The current window phase, including the transition between shown and hidden. */
    val phase: StateFlow<Phase> = _phase.asStateFlow()

    @Volatile
    private var window: Window? = null

    /**
     * Set when a show finds the window not yet showing, so the next
     * `componentShown` raises it. Consumed on first use.
     */
    @Volatile
    private var raiseWhenShown = false

    /** Whether the window is hidden or minimized, i.e. not where the user is looking. */
    val isOutOfSight: Boolean
        get() = _phase.value == Phase.Hidden || isMinimized()

    /**
     * Whether close-to-hide is the right behaviour on this OS: always on macOS,
     * on Windows only when the tray icon is installed, never elsewhere.
     */
    val closesToBackground: Boolean
        get() = when {
            DesktopOs.isMac() -> true
            DesktopOs.isWindows() -> WindowsTrayIcon.isInstalled
            else -> false
        }

    /** Attaches the live window and listens for it being shown. */
    fun attach(window: Window) {
        // Only one window is tracked; attaching another replaces the reference.
        this.window = window
        window.addComponentListener(shownListener)
    }

    fun detach(window: Window) {
        window.removeComponentListener(shownListener)
        // The reference is cleared only for the window currently attached, so detaching a stale
        // window after a newer attach keeps the newer one.
        if (this.window === window) this.window = null
    }

    /** Starts hiding the window, when close-to-hide applies on this OS. */
    fun requestClose() {
        // Where close-to-hide does not apply, the phase stays Shown. A repeat close while Hiding
        // or Hidden changes nothing.
        if (closesToBackground) _phase.compareAndSet(Phase.Shown, Phase.Hiding)
    }

    /** The far end of the hide transition: the window went away. */
    fun completeHide() {
        // This moves only from Hiding. If a show set Shown in between, a late completeHide leaves
        // the window shown.
        _phase.compareAndSet(Phase.Hiding, Phase.Hidden)
    }

    /**
     * Activates the app and brings the window forward on the Swing thread.
     *
     * [userInitiated] is passed on to [MacAppKit.activateApp].
     */
    fun show(userInitiated: Boolean = true) {
        SwingUtilities.invokeLater {
            MacAppKit.activateApp(userInitiated)
            // The Dock attention is cleared only on OSes that close to background.
            if (closesToBackground) DockAttention.clear()
            // Phase becomes Shown even when no window is attached yet.
            _phase.value = Phase.Shown
            val target = window
            if (target == null) return@invokeLater
            // If the window is not showing yet, the raise waits for shownListener.
            if (target.isShowing) bringForward(target) else raiseWhenShown = true
        }
    }

    /**
     * [show], not user-initiated, and only when the window is not shown or is
     * minimized.
     */
    fun showIfClosed() {
        // A minimized window is still `Shown` but not visible to anyone.
        if (_phase.value != Phase.Shown || isMinimized()) show(userInitiated = false)
    }

    private val shownListener = object : ComponentAdapter() {
        override fun componentShown(event: ComponentEvent) {
            // Both this listener and show run on the Swing thread, so reading and clearing the
            // flag here does not race show.
            if (!raiseWhenShown) return
            raiseWhenShown = false
            (event.component as? Window)?.let(::bringForward)
        }
    }

    /** Whether the attached window is an iconified frame. */
    private fun isMinimized(): Boolean = (window as? Frame)?.let {
        (it.extendedState and Frame.ICONIFIED) != 0
    } == true

    /**
     * On macOS, turns ⌘W (without Shift or Ctrl) into [requestClose].
     * Returns whether the event was consumed.
     */
    fun onWindowKeyEvent(event: KeyEvent): Boolean {
        // Shift or Ctrl with ⌘W is left for other handlers.
        val closesWindow = DesktopOs.isMac() &&
            event.type == KeyEventType.KeyDown &&
            event.key == Key.W && event.isMetaPressed && !event.isShiftPressed && !event.isCtrlPressed
        if (closesWindow) requestClose()
        return closesWindow
    }

    /**
     * The lifecycle state for a given host state and window phase: the host's
     * own state below `STARTED`, otherwise `RESUMED` while shown and `CREATED`
     * while hiding or hidden.
     */
    fun lifecycleState(host: Lifecycle.State, phase: Phase): Lifecycle.State = when {
        // The host caps the result. For example, host CREATED with Shown gives CREATED, and host
        // RESUMED with Hiding gives CREATED.
        !host.isAtLeast(Lifecycle.State.STARTED) -> host
        phase == Phase.Shown -> Lifecycle.State.RESUMED
        else -> Lifecycle.State.CREATED
    }

    /** De-iconifies a minimized frame, then raises the window. */
    private fun bringForward(target: Window) {
        if (target is Frame && target.extendedState and Frame.ICONIFIED != 0) {
            // Only the ICONIFIED bit is cleared. For example, ICONIFIED or MAXIMIZED_BOTH becomes
            // MAXIMIZED_BOTH, so a maximized window comes back maximized.
            target.extendedState = target.extendedState and Frame.ICONIFIED.inv()
        }
        target.toFront()
    }

    /**
     * Installs the handler that reopens a closed window from the Dock.
     *
     * macOS only; failures and a missing `APP_EVENT_REOPENED` are logged.
     */
    fun installReopenHandler() {
        if (!DesktopOs.isMac()) return
        // AWT Desktop calls can throw on some setups. Those failures are logged here instead of
        // reaching the caller.
        runCatching {
            val desktop = if (Desktop.isDesktopSupported()) Desktop.getDesktop() else null
            if (desktop != null && desktop.isSupported(Desktop.Action.APP_EVENT_REOPENED)) {
                // Reopen from the Dock counts as user-initiated, through show's default.
                desktop.addAppEventListener(AppReopenedListener { show() })
            } else {
                UiLog.w("DesktopMainWindow: APP_EVENT_REOPENED is unavailable; the Dock icon cannot reopen a closed window")
            }
        }.onFailure {
            UiLog.e(it, "DesktopMainWindow: could not install the reopen handler")
        }
    }
}
