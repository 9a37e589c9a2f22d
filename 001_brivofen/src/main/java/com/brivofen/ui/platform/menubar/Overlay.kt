/*
 * Pairs each negative status with one fixed AWT fill colour, fully opaque because no alpha is
 * given.
 */
package com.brivofen.ui.platform.menubar

import java.awt.Color

/** Solid negative-status colours. */
private enum class Overlay(val fill: Color) {
    DISCONNECTED(Color(0x6E, 0x6E, 0x6E)),
    ERROR(Color(0xC4, 0x2B, 0x1C)),
}
