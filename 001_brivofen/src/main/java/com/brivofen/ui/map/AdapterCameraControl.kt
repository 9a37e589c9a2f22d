package com.brivofen.ui.map

import com.brivofen.ui.map.adapter.NativeMapAdapter

/**
 * [MapCameraControl] view: delegates camera motion to the adapter. The tracked
 * camera target is cleared on every manual move/zoom.
 */
internal class AdapterCameraControl(
    private val adapter: NativeMapAdapter,
    private val cameraTracker: CameraTargetTracker,
    private val onReturnHome: () -> Unit,
) : MapCameraControl {
    override fun zoomBy(
        delta: Double,
        animated: Boolean,
    ) {
        // A manual zoom means the view no longer sits on the tracked target.
        cameraTracker.last = null
        // 400 ms when animated; 16 ms otherwise, about one frame, so the zoom looks instant.
        adapter.zoomBy(delta, if (animated) 400 else 16)
    }

    override fun panBy(
        dxPx: Float,
        dyPx: Float,
    ) {
        cameraTracker.last = null
        adapter.panBy(dxPx, dyPx)
    }

    override fun centerOn(
        lat: Double,
        lon: Double,
    ) {
        adapter.easeTo(lat, lon, 400)
        // Set after easeTo starts, so the target is recorded while the ease is still running.
        cameraTracker.last = lat to lon
    }

    override fun returnHome() {
        onReturnHome()
    }
}
