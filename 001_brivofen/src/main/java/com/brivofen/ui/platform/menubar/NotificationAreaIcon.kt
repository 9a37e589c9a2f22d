package com.brivofen.ui.platform.menubar

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.toAwtImage
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import com.brivofen.ui.platform.DesktopMainWindow
import com.brivofen.ui.platform.windows.TrayImages
import com.brivofen.ui.platform.windows.WindowsTrayIcon
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.brand_logo
import com.brivofen.ui.resources.brand_vaultvpn
import com.brivofen.ui.resources.desktop_tray_still_running
import java.awt.BasicStroke
import java.awt.Color
import java.awt.Graphics2D
import java.awt.Image
import java.awt.RenderingHints
import java.awt.geom.Ellipse2D
import java.awt.geom.Line2D
import java.awt.image.BaseMultiResolutionImage
import java.awt.image.BufferedImage
import kotlin.math.roundToInt
import kotlin.ranges.coerceAtLeast
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * The Windows notification-area (tray) icon. Wires [WindowsTrayIcon]: installs it when [installed] and supported, keeps it in step
 * with [model], shows the "is still running" notice when the window is hidden, and forwards the tray menu's clicks into [commands].
 *
 * @param installed Whether the tray icon is wanted at all.
 */
@Composable
fun NotificationAreaIconEffect(installed: Boolean, model: MenuBarModel, commands: MenuBarCommands) {
    val images = rememberTrayImages()
    // Read through this state so install() gets the latest model without the effect below
    // re-running, and the icon reinstalling, on every model change.
    val currentModel by rememberUpdatedState(model)
    // Keyed on images too: a new painter uninstalls the icon and installs it again with the new
    // images.
    DisposableEffect(installed, images) {
        if (installed && WindowsTrayIcon.isSupported()) {
            // Handlers are set before install, so clicks from the very first menu reach commands.
            WindowsTrayIcon.onAction = commands::perform
            WindowsTrayIcon.onPressed = commands::onMenuOpened
            WindowsTrayIcon.install(images, currentModel)
            // Only the branch that installed registers an uninstall; the other branch has nothing
            // to undo.
            onDispose { WindowsTrayIcon.uninstall() }
        } else {
            onDispose { }
        }
    }
    LaunchedEffect(installed, model) { if (installed) WindowsTrayIcon.update(model) }
    // The "still running" notice — shown when the window is hidden, as long as the preferences still have the notice pending.
    val title = stringResource(Res.string.brand_vaultvpn)
    val stillRunning = stringResource(Res.string.desktop_tray_still_running)
    // Keyed on the strings, so a locale change restarts collection with the new text.
    LaunchedEffect(installed, title, stillRunning) {
        if (!installed) return@LaunchedEffect
        DesktopMainWindow.phase.collect { phase ->
            if (phase == DesktopMainWindow.Phase.Hidden && WindowsTrayIcon.isInstalled) {
                // The notice shows only when takeStillRunningNotice() returns true, and only while
                // the icon is installed.
                if (MenuBarExtraPreferences.takeStillRunningNotice()) WindowsTrayIcon.notify(title, stillRunning, false)
            }
        }
    }
}

/** The brand mark at full colour, plus overlaid variants for the disconnected and error states. Connected carries no overlay. */
@Composable
private fun rememberTrayImages(): TrayImages {
    val painter = painterResource(Res.drawable.brand_logo)
    return remember(painter) {
        TrayImages(
            trayImage(painter, overlay = null),
            trayImage(painter, Overlay.DISCONNECTED),
            trayImage(painter, Overlay.ERROR),
        )
    }
}

/** A multi-resolution tray image: one copy of the rendered icon per size, so Windows takes the crispest at any DPI. */
private fun trayImage(painter: Painter, overlay: Overlay?): java.awt.Image =
    BaseMultiResolutionImage(*TRAY_SIZES.map { size -> variant(painter, size, overlay) }.toTypedArray())

/** Renders the painter into a square bitmap of [pixels], then stamps the overlay (if any) into the bottom-right corner. */
private fun variant(painter: Painter, pixels: Int, overlay: Overlay?): BufferedImage {
    val size = Size(pixels.toFloat(), pixels.toFloat())
    val bitmap = androidx.compose.ui.graphics.ImageBitmap(pixels, pixels)
    // Density 1 makes the painter draw at exactly pixels by pixels, one unit per pixel.
    CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, androidx.compose.ui.graphics.Canvas(bitmap), size) {
        with(painter) { this@draw.draw(size) }
    }
    // An ARGB copy keeps the logo's transparency and gives a bitmap the overlay can be drawn into.
    val image = BufferedImage(pixels, pixels, BufferedImage.TYPE_INT_ARGB)
    val graphics = image.createGraphics()
    try {
        graphics.drawImage(bitmap.toAwtImage(), 0, 0, null)
        if (overlay != null) graphics.drawOverlay(pixels, overlay)
    } finally {
        graphics.dispose()
    }
    return image
}

/**
 * Multiples of 16 px: 1, 1.25, 1.5, 2, 2.5 and 3 times.
 */
private val TRAY_SIZES = listOf(16, 20, 24, 32, 40, 48)

/** Overlay colour per state. */
private const val DISCONNECTED_GREY = 0x6E6E6E
private const val ERROR_RED = 0xC42B1C

/** Overlay disc diameter as a fraction of the icon size. */
private const val OVERLAY_FRACTION = 0.56
private const val RIM_DIVISOR = 16.0
private const val MARK_DIVISOR = 5.0
private const val MARK_INSET = 0.27

/** What a state-dependent overlay draws. */
private enum class Overlay(val fill: Color) {
    DISCONNECTED(Color(DISCONNECTED_GREY)), // calm grey: not connected, but no alarm
    ERROR(Color(ERROR_RED)), // alarming red: something failed and needs attention
}

/**
 * Stamps a state overlay into the bottom-right corner of an icon of [pixels]: a filled disc with a white "cut-out" ring
 * (so it stays legible against any background), carrying a symbol in its fill — a small dash for [Overlay.DISCONNECTED],
 * a cross for [Overlay.ERROR]. The disc and mark scale proportionally with [pixels].
 */
private fun Graphics2D.drawOverlay(pixels: Int, overlay: Overlay) {
    val g = this
    g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)

    // For 32 px: 32 × 0.56 = 17.92, rounded to 18, so the disc area starts at 14, 14 and ends at
    // the icon's bottom-right edge.
    val overlaySize = (pixels * OVERLAY_FRACTION).roundToInt().toDouble()
    val ox = pixels - overlaySize
    val oy = pixels - overlaySize
    // 32 px gives a 2 px ring; 20 px gives 1.25. The floor keeps the ring at least 1 px at any
    // size.
    val ring = (pixels / RIM_DIVISOR).coerceAtLeast(1.0)

    g.color = Color.WHITE // the cut-out ring, so the disc stands clear of the glyph underneath
    // White spans 12 to 32 and the fill spans 14 to 30 at 32 px, so the ring shows on every side.
    g.fill(Ellipse2D.Double(ox - ring, oy - ring, overlaySize + ring, overlaySize + ring))
    g.color = overlay.fill
    g.fill(Ellipse2D.Double(ox, oy, overlaySize - ring, overlaySize - ring))

    g.color = Color.WHITE
    g.stroke = BasicStroke((overlaySize / MARK_DIVISOR).toFloat(), BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND)
    // At 32 px: m = 4.86 and e = 18 − 2 − 4.86 = 11.14, so each mark runs from 4.86 to 11.14
    // inside the fill.
    val m = overlaySize * MARK_INSET // inset from the disc edge, both ends of every mark
    val e = overlaySize - ring - m // the far end
    val mid = oy + (overlaySize - ring) / 2.0
    when (overlay) {
        Overlay.DISCONNECTED -> g.draw(Line2D.Double(ox + m, mid, ox + e, mid)) // a dash
        Overlay.ERROR -> {
            // a cross
            g.draw(Line2D.Double(ox + m, oy + m, ox + e, oy + e))
            g.draw(Line2D.Double(ox + e, oy + m, ox + m, oy + e))
        }
    }
}
