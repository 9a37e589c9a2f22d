package com.brivofen.ui.servers

import androidx.compose.runtime.Stable
import androidx.compose.runtime.State

/**
 * The header card's live morph state: whether it is expanded, its settle
 * flags, and the morph progress.
 */
@Stable
internal class MapCardMorph(
  val expanded: Boolean,
  val oversized: State<Boolean>,
  /** True once the card has settled in its expanded state. */
  val settledExpanded: State<Boolean>,
  /** True once the card has settled in its collapsed state. */
  val settledCollapsed: State<Boolean>,
  private val progressSource: () -> Float,
) {
  /**
   * Reads the source on every call, so each derived value tracks the live progress.
   */
  fun progress(): Float = progressSource()

  /** Chrome alpha: fades out over the first 45% of the morph. */
  fun chromeAlpha(): Float =
    1f - (progress() / MAP_CHROME_FADE_FRACTION).coerceIn(0f, 1f)

  /** Controls fade in over the rest of the morph after 60%. */
  fun controlsReveal(): Float =
    ((progress() - MAP_CONTROLS_REVEAL_START) / (1f - MAP_CONTROLS_REVEAL_START)).coerceIn(0f, 1f)
}
