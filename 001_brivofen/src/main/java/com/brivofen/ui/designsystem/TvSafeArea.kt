package com.brivofen.ui.designsystem

import androidx.compose.ui.unit.dp

/**
 * Overscan-safe padding for TV screens: 48 dp horizontal / 27 dp vertical.
 */
object TvSafeArea {
    /**
     * 48 : 27 equals 16 : 9, matching widescreen proportions.
     */
    val Horizontal = 48.dp
    val Vertical = 27.dp

    // Lower-case spellings; their own JVM names keep the getters apart from the ones above.
    @get:JvmName("horizontal") val horizontal = Horizontal
    @get:JvmName("vertical") val vertical = Vertical
}
