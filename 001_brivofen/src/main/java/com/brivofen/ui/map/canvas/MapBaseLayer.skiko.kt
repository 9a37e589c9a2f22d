package com.brivofen.ui.map.canvas

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.unit.IntSize
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import org.jetbrains.skia.Image
import org.jetbrains.skia.Picture
import org.jetbrains.skia.Surface

/** Remembers a [MapBaseLayer] that is released when it leaves the composition. */
@Composable
fun rememberMapBaseLayer(): MapBaseLayer {
    val scope = rememberCoroutineScope()
    // Keyed on the coroutine scope, so a new scope yields a new layer, and the old one is released
    // on dispose.
    val layer = remember(scope) { SkikoMapBaseLayer(scope) }
    DisposableEffect(layer) { onDispose(layer::release) }
    return layer
}

/** Rasterizes [picture] into an image of [size]; null if the surface cannot be created. */
internal suspend fun rasterize(picture: Picture, size: IntSize): Image? {
    // A failure to create the surface becomes null instead of an exception.
    val surface = runCatching { Surface.makeRasterN32Premul(size.width, size.height) }.getOrNull() ?: return null
    try {
        surface.canvas.drawPicture(picture)
        // This check comes after the costly draw, so a cancelled job drops its result, and finally
        // still closes the surface.
        currentCoroutineContext().ensureActive()
        return surface.makeImageSnapshot()
    } finally {
        surface.close()
    }
}

internal const val RASTER_SETTLE_MS = 150L
internal const val RASTER_MOVED_SETTLE_MS = 40L
internal const val PIXELS_PER_MPX = 1_000_000.0  // megapixels <-> pixels coefficient

internal const val BUSY_POLL_MS = 16L        // polling interval for an active raster

/** Upper limit for a base raster in pixels (about 48 MB as RGBA). */
internal const val MAX_RASTER_PIXELS = 12_000_000L
