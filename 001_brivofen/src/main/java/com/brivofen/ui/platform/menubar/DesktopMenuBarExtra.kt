package com.brivofen.ui.platform.menubar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.brivofen.core.error.AppError
import com.brivofen.ui.auth.SharedAuthViewModel
import com.brivofen.ui.di.DesktopUiGraph
import com.brivofen.ui.di.desktopAuthViewModel
import com.brivofen.ui.di.desktopMainViewModel
import com.brivofen.ui.main.SharedMainViewModel
import com.brivofen.ui.platform.DockAttention
import com.brivofen.ui.platform.macos.MacStatusItem
import com.brivofen.ui.platform.macos.MenuBarGlyph
import com.brivofen.ui.platform.windows.WindowsTrayIcon
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.brand_vaultvpn
import com.brivofen.ui.resources.error_connection_lost
import com.brivofen.ui.resources.menu_bar_glyph
import com.brivofen.ui.settings.DesktopLanguageState
import com.brivofen.util.DesktopOs
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Shows the app's menu-bar presence: a status item on macOS, a notification-area icon
 * elsewhere. Does nothing where neither is supported.
 */
@Composable
fun DesktopMenuBarExtra(onQuit: () -> Unit) {
    // Returns before any view model is obtained when neither surface exists.
    if (!DesktopOs.isMac() && !WindowsTrayIcon.isSupported()) return

    val main = desktopMainViewModel()
    val auth = desktopAuthViewModel()
    // Remembered so the flow is not recreated on each recomposition.
    val servers by remember { DesktopUiGraph.serverRepository.observeServers() }
        .collectAsState(initial = emptyList())
    val update by DesktopUiGraph.updater.state.collectAsState()
    val language by DesktopLanguageState.selected.collectAsState()

    // Rebuild the model when a language is chosen so the menu strings are resolved again.
    val model = key(language) { rememberMenuBarModel(main, auth, servers, update) }
    // Commands are built once per view model pair, so they read servers, quit and the drop notice
    // through these holders to always get the latest values.
    val currentServers by rememberUpdatedState(servers)
    val currentQuit by rememberUpdatedState(onQuit)
    val currentDropNotice by rememberUpdatedState(unaskedDropNotice())
    val commands = remember(main, auth) {
        MenuBarCommands(
            main = main,
            auth = auth,
            vpn = DesktopUiGraph.vpnController,
            servers = { currentServers },
            quitFallback = { currentQuit() },
            onUnaskedDrop = { currentDropNotice() },
        )
    }

    // Null until the stored preference loads; the checks below use shown == true, so nothing is
    // installed before then.
    val shown by MenuBarExtraPreferences.shownFlow.collectAsState(initial = null)

    // One presence surface per OS: the macOS status item, or the notification-area icon.
    if (DesktopOs.isMac()) {
        StatusItemEffect(
            installed = shown == true,
            glyph = rememberMenuBarGlyph(),
            model = model,
            commands = commands,
        )
        // Mirror the menu in the Dock menu.
        LaunchedEffect(model) { MacDockMenu.update(model, commands::perform) }
    } else {
        NotificationAreaIconEffect(shown == true, model, commands)
    }
    RaiseWindowForAttentionEffect(main = main, commands = commands)
}

/**
 * The notice for a dropped connection: a Dock badge on macOS, a tray notification
 * elsewhere.
 */
@Composable
private fun unaskedDropNotice(): () -> Unit = if (DesktopOs.isMac()) {
    remember { { DockAttention.badge() } }
} else {
    val title = stringResource(Res.string.brand_vaultvpn)
    val message = stringResource(Res.string.error_connection_lost)
    remember(title, message) {
        { WindowsTrayIcon.notify(title, message, true) }
    }
}

/**
 * Installs the macOS status item while [installed] is true and removes it on dispose.
 * When the user removes the item from the menu bar, the preference is turned off.
 */
@Composable
private fun StatusItemEffect(
    installed: Boolean,
    glyph: MenuBarGlyph,
    model: MenuBarModel,
    commands: MenuBarCommands,
) {
    // The status item effect is not keyed on the model; install reads the newest model through
    // this holder instead of reinstalling on every model change.
    val currentModel by rememberUpdatedState(model)
    DisposableEffect(installed, glyph) {
        // Not installed or unsupported: nothing to tear down.
        if (!installed || !MacStatusItem.isSupported()) return@DisposableEffect onDispose {}
        MacStatusItem.onAction = commands::perform
        MacStatusItem.onMenuOpened = commands::onMenuOpened
        // Turning the preference off sets installed to false, which disposes the effect and
        // uninstalls the item.
        MacStatusItem.onRemovedByUser = { MenuBarExtraPreferences.setShown(false) }
        MacStatusItem.install(glyph, currentModel)
        onDispose { MacStatusItem.uninstall() }
    }
    // Install seeds the latest model; later model changes are applied here.
    LaunchedEffect(installed, model) {
        // Skipped while not installed, so no update reaches an item that is absent.
        if (installed) MacStatusItem.update(model)
    }
}

/**
 * Raises the window for critical connect events and for connect failures other than a
 * lost connection, and forwards connection-state changes to [commands].
 */
@Composable
private fun RaiseWindowForAttentionEffect(
    main: SharedMainViewModel,
    commands: MenuBarCommands,
) {
    // Each flow gets its own effect because collect suspends until cancellation, so collectors
    // cannot share one coroutine.
    LaunchedEffect(main, commands) {
        // Null events are ignored.
        main.criticalConnectEvent.collect { if (it != null) commands.raiseForAnswer() }
    }
    LaunchedEffect(main, commands) {
        main.connectFailures.collect { failure ->
            if (failure != AppError.Vpn.ConnectionLost) commands.raiseForAnswer()
        }
    }
    LaunchedEffect(main, commands) {
        main.connectionState.collect { state -> commands.onConnectionState(state) }
    }
}

private const val GLYPH_POINTS = 18.0

/** The glyph is rendered at 1x and 2x; see [renderPng]. */
private val GLYPH_SCALES = listOf(1, 2)

/** Rasterizes the menu-bar glyph drawable at each scale in [GLYPH_SCALES]. */
@Composable
private fun rememberMenuBarGlyph(): MenuBarGlyph {
    val painter = painterResource(Res.drawable.menu_bar_glyph)
    val description = stringResource(Res.string.brand_vaultvpn)
    // Keyed on the description too, so the accessibility label follows a language change.
    return remember(painter, description) {
        MenuBarGlyph(
            pngRenditions = GLYPH_SCALES.map { scale -> renderPng(painter, scale) },
            points = GLYPH_POINTS,
            description = description,
        )
    }
}

/**
 * Draws [painter] into a bitmap of [GLYPH_POINTS] points at [scale]× density and
 * encodes it as PNG.
 */
private fun renderPng(painter: Painter, scale: Int): ByteArray {
    // 18 points give 18 px at 1x and 36 px at 2x.
    val pixels = (GLYPH_POINTS * scale).roundToInt()
    val size = Size(pixels.toFloat(), pixels.toFloat())
    val bitmap = ImageBitmap(pixels, pixels)
    val canvas = Canvas(bitmap)
    // Size is already in pixels; the density of scale keeps dp-based values in the painter
    // proportional.
    CanvasDrawScope().draw(Density(scale.toFloat()), LayoutDirection.Ltr, canvas, size) {
        with(painter) { draw(size) }
    }
    return ByteArrayOutputStream().use { out ->
        ImageIO.write(bitmap.toAwtImage(), "png", out)
        out.toByteArray()
    }
}
