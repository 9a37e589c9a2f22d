package com.brivofen.ui.map.canvas

import kotlin.math.roundToInt

/**
 * The decision logic behind fast pans: whether the recorded base-layer cache can
 * be reused for a frame by translating it, and what to record when it can't. No
 * graphics types, just positions, ids and margins.
 *
 * While only the pixel translation changes, a recording made at one camera draws
 * correctly at another by offsetting it by `(tx - recordedTx, ty - recordedTy)`,
 * as long as the offset stays within the recorded overscan margin.
 */
internal class BaseLayerCache {
  /**
   * Nothing is recorded until the first remember call.
   */
  private var camera: CameraState? = null
  private var viewport: Viewport = Viewport.EMPTY
  private var style: CanvasStyle? = null
  private var shapes: CountryShapes? = null
  private var fillFilters: Map<String, String> = emptyMap()
  private var ids: List<String> = emptyList()
  private var recordedTx: Float = 0f
  private var recordedTy: Float = 0f
  private var recordedMarginPx: Float = 0f
  // High-water mark of the viewport height while width, density and margin stay
  // the same; reset to the live height otherwise.
  private var retainedHeightPx: Int = 0

  // The blit offset and the extra top overscan of the recording. The offset is
  // set by isCurrent and reset by remember; extraTopPx is set by remember.
  var blitX: Float = 0f
    private set
  var blitY: Float = 0f
    private set
  var extraTopPx: Float = 0f
    private set

  /** How many leading layers are the shareable base group (style layers). */
  fun entryCount(layers: List<CanvasLayerEntry>): Int {
    var n = 0
    // Stops at the first non-style entry, so style layers after it are never part of the shared
    // group.
    while (n < layers.size && layers[n] is CanvasLayerEntry.StyleLayerRef) n++
    return n
  }

  /**
   * Whether the recording held by this cache can answer [frame] when the
   * transform is [transform], given a recording made with [marginPx] of
   * overscan. When it can, sets [blitX]/[blitY] to the rounded blit offset.
   * True iff the source is identical and only the pixel translation moved,
   * within the recorded margins.
   */
  fun isCurrent(
    frame: CanvasFrame,
    baseCount: Int,
    transform: ScreenTransform,
    marginPx: Float,
  ): Boolean {
    val recorded = camera ?: return false
    val dx = transform.tx - recordedTx
    val dy = transform.ty - recordedTy
    // Horizontal reach is one pixel short of the margin and never negative, so a zero margin
    // allows no horizontal move at all.
    val mx = (marginPx - 1f).coerceAtLeast(0f)
    // Vertical reach includes the extra top overscan of the recording.
    val ySlide = (marginPx + extraTopPx - 1f).coerceAtLeast(0f)
    // How much the live viewport is taller than the recorded one.
    val grownPx = (frame.viewport.heightPx - viewport.heightPx).toFloat()
    // The vertical window is asymmetric because a taller live viewport raises the lower bound.
    // Example: margin 20, extraTop 10 and grown 0 give ySlide 29 and dy in [-29, 29]; grown 30
    // gives [1, 29].
    val currentOnly =
      sameSource(frame, baseCount, marginPx) &&
        frame.camera.zoom == recorded.zoom &&
        frame.camera.topPaddingPx == recorded.topPaddingPx &&
        kotlin.math.abs(dx) <= mx &&
        dy <= ySlide &&
        dy >= grownPx - ySlide
    // Round the offset to whole pixels for the blit.
    if (currentOnly) {
      blitX = dx.roundToInt().toFloat()
      blitY = dy.roundToInt().toFloat()
    }
    return currentOnly
  }

  /**
   * Whether [frame] has the same source, zoom and top padding as the recording,
   * ignoring how far the translation moved.
   */
  fun onlyMoved(
    frame: CanvasFrame,
    baseCount: Int,
    marginPx: Float,
  ): Boolean {
    val recorded = camera ?: return false
    return sameSource(frame, baseCount, marginPx) &&
      frame.camera.zoom == recorded.zoom &&
      frame.camera.topPaddingPx == recorded.topPaddingPx
  }

  private fun sameSource(
    frame: CanvasFrame,
    baseCount: Int,
    marginPx: Float,
  ): Boolean =
    frame.viewport.widthPx == viewport.widthPx &&
      frame.viewport.density == viewport.density &&
      frame.style === style &&
      frame.shapes === shapes &&
      fillFilters == frame.fillFilters &&
      marginPx == recordedMarginPx && sameIds(frame.layers, baseCount)

  /**
   * The height to record for [frame]: the live viewport height, padded on both
   * sides when the retained (high-water) height is taller than the live one.
   */
  fun beginRecord(
    frame: CanvasFrame,
    marginPx: Float,
  ): Int {
    val present = frame.viewport.heightPx
    val sameWidth =
      camera != null &&
        frame.viewport.widthPx == viewport.widthPx &&
        frame.viewport.density == viewport.density &&
        marginPx == recordedMarginPx
    // The high-water mark survives only while a recording exists and width, density and margin are
    // unchanged.
    retainedHeightPx = if (sameWidth) maxOf(retainedHeightPx, present) else present
    val overscan = retainedHeightPx - present
    // Example: retained 1000 and live 900 give overscan 100, slack 51 and a 1002 px recording. The
    // extra pixel also covers an odd overscan, so 101 still fits in 2 * 51.
    val slack = if (overscan > 0) overscan / 2 + 1 else 0
    return present + 2 * slack
  }

  /**
   * Records a freshly drawn recording as the new cache: which camera, which
   * recording geometry, and its identity (divergence detection for the next
   * frame).
   */
  fun remember(
    frame: CanvasFrame,
    baseCount: Int,
    transform: ScreenTransform,
    marginPx: Float,
    recordHeightPx: Int,
  ) {
    camera = frame.camera
    viewport = frame.viewport
    style = frame.style
    shapes = frame.shapes
    // toMap copies, so later changes to the frame's map cannot alter the recorded filters.
    fillFilters = frame.fillFilters.toMap()
    ids = List(baseCount) { frame.layers[it].id }
    recordedTx = transform.tx
    recordedTy = transform.ty
    recordedMarginPx = marginPx
    // Half the padding: a 1002 px recording for a 900 px viewport gives 51.
    extraTopPx = ((recordHeightPx - frame.viewport.heightPx) / 2).toFloat()
    // The recording matches the current transform, so no offset is pending.
    blitX = 0f
    blitY = 0f
  }

  private fun sameIds(
    layers: List<CanvasLayerEntry>,
    baseCount: Int,
  ): Boolean =
    ids.size == baseCount && (0 until baseCount).all { layers[it].id == ids[it] }
}
