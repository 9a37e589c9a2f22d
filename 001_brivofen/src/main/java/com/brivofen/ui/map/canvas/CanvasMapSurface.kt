package com.brivofen.ui.map.canvas

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState

import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.map.adapter.InitialMapCamera
import com.brivofen.ui.map.adapter.NativeMapAdapter
import com.brivofen.ui.util.UiLog

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Map surface drawn with a Compose `Canvas`. Hands its [CanvasMapAdapter] to
 * [onAdapterReady] once the base map is attached and the viewport is measured.
 */
@Composable
fun CanvasMapSurface(
    modifier: Modifier,
    styleJson: String,
    initialCamera: InitialMapCamera,
    isCurrentPage: Boolean,
    canPan: Boolean,
    onAdapterReady: (NativeMapAdapter) -> Unit
) {
    val scope = rememberCoroutineScope()
    // No keys: later `initialCamera` values are ignored, and `scope` is cancelled when this
    // surface leaves composition.
    val adapter = remember {
        UiLog.d("Creating CanvasMapSurface")
        CanvasMapAdapter(initialCamera, scope)
    }
    val textMeasurer = rememberTextMeasurer(cacheSize = 64)
    val baseLayer = rememberMapBaseLayer()
    val renderer = remember(textMeasurer, baseLayer) { CanvasMapRenderer(textMeasurer, baseLayer) }
    val density = LocalDensity.current.density

    AdapterActivityEffect(adapter, isCurrentPage, canPan)
    val baseMapLoaded = rememberBaseMapLoaded(adapter, styleJson)
    AdapterReadyEffect(adapter, baseMapLoaded, onAdapterReady)

    Canvas(
        modifier
            .onSizeChanged { adapter.onViewportSize(it, density) }
            .onGloballyPositioned { adapter.originInRoot = it.positionInRoot() }
    ) {
        with(renderer) { drawMap(adapter.frame()) }
    }

    // Nothing to release on dispose (debug log only).
    DisposableEffect(Unit) {
        onDispose { UiLog.d("CanvasMapSurface disposed") }
    }
}

/** Pushes this page's active state, pan permission and reduced-motion flag to the adapter. */
@Composable
private fun AdapterActivityEffect(adapter: CanvasMapAdapter, isCurrentPage: Boolean, canPan: Boolean) {
    val reducedMotion = LocalReducedMotion.current
    val lifecycleState by LocalLifecycleOwner.current.lifecycle.currentStateAsState()
    // Inactive when another page is shown or the lifecycle drops below RESUMED, for example when
    // the app is backgrounded.
    val active = isCurrentPage && lifecycleState.isAtLeast(Lifecycle.State.RESUMED)
    // Runs after every successful recomposition, so the adapter always holds the latest values.
    SideEffect {
        adapter.reducedMotion = reducedMotion
        adapter.canPan = canPan
        adapter.active = active
    }
}

/** Parses the style JSON (off main) + resolves world geometry, attaching both again on a new style. */
@Composable
private fun rememberBaseMapLoaded(adapter: CanvasMapAdapter, styleJson: String): Boolean {
    val loaded = remember { mutableStateOf(false) }
    // Keyed on `styleJson`, so a new style (a theme change) is re-parsed and attached again.
    LaunchedEffect(styleJson) {
        val style = loadOrNull("style parse") {
            withContext(Dispatchers.Default) { MapStyleParser.parse(styleJson) }
        }
        val shapes = loadOrNull("world geometry") { WorldGeometryStore.get() }
        // Called even when either value is null, and `loaded` still turns true, so a failed parse
        // or lookup never holds back readiness.
        adapter.attachBaseMap(style, shapes)
        loaded.value = true
    }
    return loaded.value
}

/** Fires [onAdapterReady] once both the base map is attached and the viewport is measured. */
@Composable
private fun AdapterReadyEffect(
    adapter: CanvasMapAdapter,
    baseMapLoaded: Boolean,
    onAdapterReady: (NativeMapAdapter) -> Unit
) {
    // Always invokes the latest lambda without restarting the effect when the caller passes a new
    // one.
    val currentOnAdapterReady by rememberUpdatedState(onAdapterReady)
    val readyFired = remember { mutableStateOf(false) }
    // Only the empty/non-empty flip restarts the effect below, not every resize.
    val sizeKnown by remember(adapter) { derivedStateOf { !adapter.viewport.isEmpty } }
    LaunchedEffect(baseMapLoaded, sizeKnown) {
        if (baseMapLoaded && sizeKnown && !readyFired.value) {
            // Set before the callback so it fires at most once, even if either key changes again.
            readyFired.value = true
            UiLog.d("CanvasMapAdapter ready")
            currentOnAdapterReady(adapter)
        }
    }
}

/** Runs an optional init step, degrading to "feature absent" on any failure other than cancellation. */
private suspend fun <T> loadOrNull(what: String, block: suspend () -> T): T? =
    try {
        block()
    } catch (t: Throwable) {
        // Coroutine cancellation must propagate, so leaving composition stops the load instead of
        // logging it as a failure and attaching nulls.
        if (t is CancellationException) throw t
        UiLog.e(t, "Canvas map: $what failed, continuing without it")
        null
    }
