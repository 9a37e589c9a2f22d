/*
 * Converts between latitude/longitude and screen pixels for the canvas map. transform builds a
 * ScreenTransform from three things: the zoom-derived scale, the focal point and the camera's
 * Mercator world position. project uses that transform after picking the world copy of a longitude
 * nearest the camera. constrainWorldY clamps a world y so the viewport edges stay inside the
 * world.
 */
package com.brivofen.ui.map.canvas

import androidx.compose.ui.geometry.Offset

object CanvasCamera {

    fun focalPoint(camera: CameraState, viewport: Viewport): Offset {
        val cx = viewport.widthPx / 2f
        // Top padding moves the focal point down by half the padding. For example, height 800 with
        // padding 100 gives cy = 450.
        val cy = (viewport.heightPx + camera.topPaddingPx) / 2f
        return Offset(cx, cy)
    }

    fun pixelsPerWorldUnit(camera: CameraState, viewport: Viewport): Double =
        MercatorProjection.scaleForZoom(camera.zoom) * viewport.density

    fun transform(camera: CameraState, viewport: Viewport): ScreenTransform {
        val scale = pixelsPerWorldUnit(camera, viewport)
        val focal = focalPoint(camera, viewport)
        val tileX = MercatorProjection.worldX(camera.lon)
        val tileY = MercatorProjection.worldY(camera.lat)
        // The offsets put the camera's world position exactly on the focal point, since tileX *
        // scale + tx equals focal.x.
        return ScreenTransform(
            scale = scale.toFloat(),
            tx = (focal.x - tileX * scale).toFloat(),
            ty = (focal.y - tileY * scale).toFloat(),
        )
    }

    fun project(camera: CameraState, viewport: Viewport, lat: Double, lon: Double): Offset {
        val m = transform(camera, viewport)
        val tileX = MercatorProjection.nearestWorldX(
            MercatorProjection.worldX(lon),
            MercatorProjection.worldX(camera.lon),
        )
        return m.toScreen(tileX.toFloat(), MercatorProjection.worldY(lat).toFloat())
    }

    fun constrainWorldY(worldY: Double, camera: CameraState, viewport: Viewport): Double {
        val scale = pixelsPerWorldUnit(camera, viewport)
        val focal = focalPoint(camera, viewport).y
        // minY and maxY are the world y values at which the top or bottom screen edge would meet
        // the world's edge.
        val minY = focal / scale
        val maxY = MercatorProjection.WORLD_SIZE - ((viewport.heightPx - focal) / scale)
        // The viewport is taller than the world: keep it centred.
        if (minY > maxY) return 256.0
        return worldY.coerceIn(minY, maxY)
    }

    /** Zoom buckets per polygon LOD: 0(z0-2) · 1(z3) · 2(z4+), clamped to the available LODs. */
    fun lodForZoom(zoom: Double, lodCount: Int): Int {
        val lod = when {
            zoom < 3.0 -> 0
            zoom < 4.0 -> 1
            else -> 2
        }
        return lod.coerceIn(0, (lodCount - 1).coerceAtLeast(0))
    }
}
