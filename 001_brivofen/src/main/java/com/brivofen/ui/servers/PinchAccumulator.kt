package com.brivofen.ui.servers

/**
 * Accumulates pinch zoom in log2 levels and emits it in whole 0.05-level
 * steps, carrying the remainder over to later events.
 */
internal class PinchAccumulator {
  private var levels = 0.0

  /** Feed one event's `zoomFactor`; returns the whole-step delta to apply (often 0.0). */
  fun take(zoomFactor: Float): Double {
    // Non-positive factors are skipped, since log2 gives -infinity or NaN for them.
    levels += if (zoomFactor > 0f) kotlin.math.log2(zoomFactor).toDouble() else 0.0
    // Truncate toward zero to whole steps; the remainder stays in [levels].
    val step = (levels / 0.05).toInt() * 0.05
    levels -= step
    return step
  }
}
