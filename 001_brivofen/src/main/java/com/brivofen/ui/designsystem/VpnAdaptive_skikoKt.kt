/*
 * Converts the window container size from pixels to dp using the current density.
 */
package com.brivofen.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.unit.DpSize

@Composable
internal fun rememberWindowSizeDp(): DpSize {
    val windowInfo = LocalWindowInfo.current
    val density = LocalDensity.current
    val size = windowInfo.containerSize
    // For example, 1080 px at density 2.625 gives about 411 dp.
    return with(density) { DpSize(size.width.toDp(), size.height.toDp()) }
}
