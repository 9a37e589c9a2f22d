package com.brivofen.ui.map.canvas

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.asComposeCanvas
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.skiaCanvas
import androidx.compose.ui.unit.IntSize

import com.brivofen.ui.util.UiLog

import kotlin.time.TimeSource

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.jetbrains.skia.Image
import org.jetbrains.skia.Picture
import org.jetbrains.skia.PictureRecorder
import org.jetbrains.skia.Rect

/**
 * Skiko [MapBaseLayer]: records the base content into a [Picture] and, after a settle delay,
 * rasterises that picture into a cached [raster] image on `Dispatchers.Default`. Only one
 * rasterise runs at a time. [draw] uses the raster while it matches the current [picture]
 * and draws the picture itself otherwise.
 */
internal class SkikoMapBaseLayer(
    private val scope: CoroutineScope,
) : MapBaseLayer {

    private val recordScope = androidx.compose.ui.graphics.drawscope.CanvasDrawScope()
    private var picture: Picture? = null
    private var busyPicture: Picture? = null
    /**
     * This is Compose state, so a newly published raster is visible to readers of the state.
     */
    private var raster: Image? by mutableStateOf(null)
    private var rasterSource: Picture? = null
    private var rasterJob: Job? = null
    private var released = false

    /** Cost of the last rasterise, in ms per megapixel; used to size the settle delay. */
    @Volatile
    private var rasterMsPerMpx: Double = 0.0

    /** Releases the cached raster and the recorded [picture], and cancels any pending
     *  rasterise. */
    fun release() {
        if (released) return
        released = true
        rasterJob?.cancel()
        rasterJob = null
        raster?.close()
        raster = null
        rasterSource = null
        picture?.also { if (it !== busyPicture) it.close() }
        picture = null
    }

    override fun record(scope: DrawScope, size: IntSize, onlyMoved: Boolean, block: DrawScope.() -> Unit) {
        if (released) return
        val recorder = PictureRecorder()
        val width = size.width
        val height = size.height
        val skCanvas = recorder.beginRecording(Rect.makeWH(width.toFloat(), height.toFloat()))
        val composeCanvas = skCanvas.asComposeCanvas()
        recordScope.draw(scope, scope.layoutDirection, composeCanvas, Size(width.toFloat(), height.toFloat())) {
            block()
        }
        val newPicture = recorder.finishRecordingAsPicture()
        recorder.close()
        val previous = picture
        picture = newPicture
        // A picture still in use by the rasterise job is left open; that job closes it when it
        // finishes.
        previous?.takeUnless { it === busyPicture }?.close()
        // When only moved, wait at least as long as the predicted rasterise takes;
        // otherwise use a fixed settle delay.
        val settleDelay = if (onlyMoved) {
            // For example, at 100 ms per megapixel, 1920x1080 predicts about 207 ms; the delay
            // never drops below 40 ms.
            val predictedMs = (rasterMsPerMpx * width * height / PIXELS_PER_MPX).toLong()
            maxOf(RASTER_MOVED_SETTLE_MS, predictedMs)
        } else {
            RASTER_SETTLE_MS
        }
        scheduleRaster(newPicture, size, settleDelay)
    }

    override fun draw(scope: DrawScope) {
        // The raster is used only when it was made from the current picture; otherwise the
        // picture itself is drawn.
        val cachedRaster = raster
        // Nothing is drawn before the first recording or after release.
        val currentPicture = picture ?: return
        val canvas = scope.drawContext.canvas
        if (cachedRaster != null && rasterSource === currentPicture) {
            canvas.skiaCanvas.drawImage(cachedRaster, 0f, 0f)
        } else {
            canvas.skiaCanvas.drawPicture(currentPicture)
        }
    }

    /**
     * Rasterises [target] into [raster] after [settleDelay] ms. Empty sizes and sizes above
     * 12 megapixels are not rasterised.
     */
    private fun scheduleRaster(target: Picture, size: IntSize, settleDelay: Long) {
        // A newer recording supersedes any pending rasterise.
        rasterJob?.cancel()
        rasterJob = null
        val width = size.width
        val height = size.height
        if (width <= 0 || height <= 0) return
        // The Long product avoids Int overflow for large sizes.
        if (width.toLong() * height > MAX_RASTER_PIXELS) return
        rasterJob = scope.launch {
            delay(settleDelay)
            // only one rasterise may run at a time; wait for the in-flight one to release
            // its picture
            while (busyPicture != null) delay(BUSY_POLL_MS)
            busyPicture = target
            var image: Image? = null
            var tookMs = 0L
            try {
                withContext(Dispatchers.Default) {
                    val mark = kotlin.time.TimeSource.Monotonic.markNow()
                    try {
                        image = rasterize(target, size)
                    } finally {
                        // record the measured cost per megapixel even when rasterising throws
                        tookMs = mark.elapsedNow().inWholeMilliseconds
                        // For example, 200 ms for 2000x1000 (2 megapixels) gives 100 ms per
                        // megapixel.
                        rasterMsPerMpx = tookMs * PIXELS_PER_MPX / (size.width.toDouble() * size.height)
                    }
                }
                val produced = image
                // Ownership passes to publish here, so the outer finally closes the image only if
                // rasterising finished but publishing never ran.
                image = null
                produced?.let { publish(it, target, size, tookMs) }
            } finally {
                image?.close()
                busyPicture = null
                // The record step skips closing a picture that is being rasterised, so this job
                // closes it once it is no longer the current picture.
                if (picture !== target) target.close()
            }
        }
    }

    private fun publish(image: Image, source: Picture, size: IntSize, tookMs: Long) {
        // The result is dropped if the layer was released or a newer picture was recorded during
        // rasterising.
        if (released || picture !== source) {
            image.close()
            return
        }
        val evicted = raster
        rasterSource = source
        raster = image
        // The old image is closed only after the swap, so draw never sees a closed raster.
        evicted?.close()
        UiLog.d("Map base rasterised ${size.width}x${size.height} in $tookMs ms")
    }
}
