package com.brivofen.ui.servers

import androidx.compose.ui.graphics.Color
import com.brivofen.ui.designsystem.VpnColors

/**
 * The shared status vocabulary behind the map's protection glows.
 *
 * [warmShift]/[coolShift] shift the palette's warm and cool stops;
 * [flowSpeed] is the speed of the glow's flow.
 */
internal enum class MapStatusTone(
  val warmShift: Float,
  val coolShift: Float,
  val flowSpeed: Float,
) {
  /** Tunnel protected. */
  Protected(warmShift = 34f, coolShift = -38f, flowSpeed = 1.0f),

  /** In transition. */
  Transition(warmShift = 48f, coolShift = -40f, flowSpeed = 2.6f),

  /** Unprotected. */
  Unprotected(warmShift = 28f, coolShift = -30f, flowSpeed = 0.8f);

  /** The status color. */
  fun fill(colors: VpnColors): Color = when (this) {
    // Each tone maps to one palette slot. Transition flows 2.6 times as fast as Protected.
    Protected -> colors.statusConnected
    Transition -> colors.accent
    Unprotected -> colors.statusError
  }

  /** Foreground for a [fill]-colored surface. */
  fun ink(colors: VpnColors): Color = when (this) {
    // Each ink must stay paired with the same tone's fill slot above.
    Protected -> colors.statusConnectedInk
    Transition -> colors.accentInk
    Unprotected -> colors.statusErrorInk
  }
}
