package com.brivofen.ui.map.canvas

import kotlin.math.abs
import kotlin.math.cosh
import kotlin.math.exp
import kotlin.math.hypot
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.sinh
import kotlin.math.sqrt
import kotlin.math.tanh

/**
 * A flyTo, interpolated in projected pixel space: either an arc that zooms out,
 * travels along the ground and zooms back in (curvature [RHO]), or an eased
 * linear glide between the endpoints. The plan is computed once from closed
 * forms, so every step is O(1).
 */
class CameraFlight {
  val start: CameraState
  val end: CameraState

  /**
   * Flat array laid out by the IDX_ constants. Ease plans fill only the endpoint fields.
   */
  private val plan: DoubleArray

  private constructor(start: CameraState, end: CameraState, plan: DoubleArray) {
    this.start = start
    this.end = end
    this.plan = plan
  }

  /**
   * k at or above 1 returns end exactly instead of an interpolated value. k below 0 clamps to the
   * start.
   */
  fun cameraAt(k: Float): CameraState =
    if (k >= 1f) end else interpolate(k.coerceAtLeast(0f))

  private fun interpolate(k: Float): CameraState {
    val p = plan
    // Eased flights interpolate linearly between the endpoints.
    if (p[IDX_IS_EASE] > 0.0) return glide(k)
    // s is the position along the path, from 0 to the path length.
    val s = k.toDouble() * p[IDX_PATH_LENGTH]
    // Fraction of the ground distance covered at s (0 for a zoom-only path).
    val travelled = groundProgress(s)
    // Pixel coordinates at the start zoom are divided back to world units before projection.
    val worldX = (p[IDX_P0_X] + (p[IDX_P1_X] - p[IDX_P0_X]) * travelled) / p[IDX_START_SCALE]
    val worldY = (p[IDX_P0_Y] + (p[IDX_P1_Y] - p[IDX_P0_Y]) * travelled) / p[IDX_START_SCALE]
    // spanFactor is the visible span relative to the start, so zoom moves by its log2.
    val zoom = start.zoom - log2(spanFactor(s))
    return CameraState(
      lat = MercatorProjection.latOf(worldY),
      lon = MercatorProjection.lonOf(worldX),
      zoom = zoom,
      topPaddingPx =
        start.topPaddingPx +
          (end.topPaddingPx - start.topPaddingPx) * k,
    )
  }

  private fun glide(k: Float): CameraState {
    val p = plan
    val worldX = (p[IDX_P0_X] + (p[IDX_P1_X] - p[IDX_P0_X]) * k) / p[IDX_START_SCALE]
    val worldY = (p[IDX_P0_Y] + (p[IDX_P1_Y] - p[IDX_P0_Y]) * k) / p[IDX_START_SCALE]
    val zoom = start.zoom + (end.zoom - start.zoom) * k
    return CameraState(
      lat = MercatorProjection.latOf(worldY),
      lon = MercatorProjection.lonOf(worldX),
      zoom = zoom,
      topPaddingPx =
        start.topPaddingPx +
          (end.topPaddingPx - start.topPaddingPx) * k,
    )
  }

  // Visible span at path position s relative to the span at the start.
  private fun spanFactor(s: Double): Double =
    if (plan[IDX_IS_CLOSE] > 0.0) {
      // Zoom-only path: exp(±ρs) reaches w1/w0 at s = |ln(w1/w0)|/ρ, which is the path length.
      exp(plan[IDX_CLOSE_SIGN] * RHO * s)
    } else {
      // Equals 1 at s = 0 and reaches w1/w0 at the end of the arc, where r0 + ρs = r1.
      plan[IDX_COSH_R0] / cosh(plan[IDX_R0] + RHO * s)
    }

  // Fraction of the ground distance covered at path position s.
  private fun groundProgress(s: Double): Double =
    if (plan[IDX_IS_CLOSE] > 0.0) {
      0.0
    } else {
      // u(s) = w0(cosh r0·tanh(r0+ρs) − sinh r0)/ρ², divided by the ground distance u1. It is 0 at
      // s = 0.
      plan[IDX_W0] *
        ((plan[IDX_COSH_R0] * tanh(plan[IDX_R0] + RHO * s) - plan[IDX_SINH_R0]) / RHO_SQUARED) /
        plan[IDX_U1]
    }

  companion object {
    // Curvature of the flight path (ρ).
    private const val RHO = 1.42

    // ρ².
    private const val RHO_SQUARED = 2.0164

    // Plan fields, one Double each (names document the DoubleArray indices).
    private const val IDX_START_SCALE = 0
    private const val IDX_P0_X = 1
    private const val IDX_P0_Y = 2
    private const val IDX_P1_X = 3
    private const val IDX_P1_Y = 4
    private const val IDX_W0 = 5
    private const val IDX_U1 = 6
    private const val IDX_R0 = 7
    private const val IDX_COSH_R0 = 8
    private const val IDX_SINH_R0 = 9
    private const val IDX_PATH_LENGTH = 10

    // 1.0 = zoom-only path (no ground distance, or the arc is not finite); 0.0 = arc path.
    private const val IDX_IS_CLOSE = 11

    // -1 when the flight zooms in, +1 when it zooms out.
    private const val IDX_CLOSE_SIGN = 12

    // 1.0 = eased linear glide; 0.0 = arc or zoom-only path.
    private const val IDX_IS_EASE = 13
    private const val PLAN_SIZE = 14

    /**
     * Plans the flight, or null when the viewport is empty or there is nothing
     * to move.
     */
    fun plan(
      start: CameraState,
      end: CameraState,
      viewport: Viewport,
    ): CameraFlight? {
      if (viewport.isEmpty) return null
      return planNonEmpty(start, end, viewport)
    }

    /**
     * A flight that glides linearly between the same pixel endpoints as [plan]
     * instead of following the arc. Null when the viewport is empty or the
     * camera would not change.
     */
    fun planEase(
      start: CameraState,
      end: CameraState,
      viewport: Viewport,
    ): CameraFlight? {
      if (viewport.isEmpty) return null
      // Endpoints in pixels at the start zoom, start longitude unwrapped towards the end.
      val startScale = MercatorProjection.scaleForZoom(start.zoom) * viewport.density
      val startLon = MercatorProjection.unwrapLongitude(start.lon, end.lon)
      val p0X = MercatorProjection.worldX(startLon) * startScale
      val p0Y = MercatorProjection.worldY(start.lat) * startScale
      val p1X = MercatorProjection.worldX(end.lon) * startScale
      val p1Y = MercatorProjection.worldY(end.lat) * startScale
      val sep = hypot(p1X - p0X, p1Y - p0Y)
      // A flight is dropped only when position, zoom and top padding are all unchanged.
      if (sep < 1e-6 &&
        start.zoom == end.zoom &&
        start.topPaddingPx == end.topPaddingPx
      ) {
        return null
      }
      val plan = DoubleArray(PLAN_SIZE)
      plan[IDX_START_SCALE] = startScale
      plan[IDX_P0_X] = p0X
      plan[IDX_P0_Y] = p0Y
      plan[IDX_P1_X] = p1X
      plan[IDX_P1_Y] = p1Y
      // Arc fields stay 0, because glide reads only the scale and the endpoints.
      plan[IDX_IS_EASE] = 1.0
      return CameraFlight(start, end, plan)
    }

    private fun planNonEmpty(
      start: CameraState,
      end: CameraState,
      viewport: Viewport,
    ): CameraFlight? {
      // Endpoints in pixels at the start zoom, start longitude unwrapped towards the end.
      val startScale = MercatorProjection.scaleForZoom(start.zoom) * viewport.density
      val startLon = MercatorProjection.unwrapLongitude(start.lon, end.lon)
      val p0X = MercatorProjection.worldX(startLon) * startScale
      val p0Y = MercatorProjection.worldY(start.lat) * startScale
      val p1X = MercatorProjection.worldX(end.lon) * startScale
      val p1Y = MercatorProjection.worldY(end.lat) * startScale
      val sep = hypot(p1X - p0X, p1Y - p0Y)

      // Visible extent in px at the start zoom (w0) and at the end zoom (w1).
      val w0 = max(viewport.widthPx.toDouble(), viewport.heightPx - end.topPaddingPx.toDouble())
      // w1/w0 is the span ratio between the end zoom and the start zoom.
      val w1 = w0 / MercatorProjection.scaleForZoom(end.zoom - start.zoom)
      val r0 = zoomOutFactor(w0, w1, sep, descent = false)
      val r1 = zoomOutFactor(w0, w1, sep, descent = true)

      // With no ground distance or a non-finite arc, only the zoom changes.
      val isClose = sep < 1e-6 || !r0.isFinite() || !r1.isFinite()
      val pathLength = if (isClose) abs(ln(w1 / w0)) / RHO else (r1 - r0) / RHO
      // Nothing to do when neither the zoom nor the top padding changes.
      val isStatic = pathLength == 0.0 && start.topPaddingPx == end.topPaddingPx
      // A NaN length yields no flight rather than a plan that produces NaN cameras.
      if (pathLength.isNaN() || isStatic) return null

      val plan = DoubleArray(PLAN_SIZE)
      plan[IDX_START_SCALE] = startScale
      plan[IDX_P0_X] = p0X
      plan[IDX_P0_Y] = p0Y
      plan[IDX_P1_X] = p1X
      plan[IDX_P1_Y] = p1Y
      plan[IDX_W0] = w0
      plan[IDX_U1] = sep
      plan[IDX_R0] = r0
      val coshR0 = cosh(r0)
      plan[IDX_COSH_R0] = coshR0
      plan[IDX_SINH_R0] = sinh(r0)
      plan[IDX_PATH_LENGTH] = pathLength
      plan[IDX_IS_CLOSE] = if (isClose) 1.0 else 0.0
      // Read only by zoom-only paths. Zooming in shrinks the span, so the exponent is negative.
      plan[IDX_CLOSE_SIGN] = if (w1 < w0) -1.0 else +1.0
      return CameraFlight(start, end, plan)
    }

    // Arc parameter r0 (descent = false) or r1 (descent = true) for extents w0/w1
    // and ground distance u1.
    private fun zoomOutFactor(
      w0: Double,
      w1: Double,
      u1: Double,
      descent: Boolean,
    ): Double {
      val sign = if (descent) -1.0 else 1.0
      val farSide = if (descent) w1 else w0
      // When u1 is 0 this divides by zero, and the resulting non-finite parameter sends the plan
      // to the zoom-only form.
      val b = (w1 * w1 - w0 * w0 + sign * RHO_SQUARED * RHO_SQUARED * u1 * u1) /
        ((farSide + farSide) * RHO_SQUARED * u1)
      // Equals −asinh(b). For large positive b the difference cancels to 0 and ln gives −∞.
      return ln(sqrt(b * b + 1.0) - b)
    }
  }
}
