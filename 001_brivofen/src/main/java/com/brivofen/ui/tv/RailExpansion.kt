package com.brivofen.ui.tv

import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp

/**
 * Animated geometry of one rail item: content width, item row width
 * and label alpha.
 */
@Stable
internal class RailExpansion(
    val contentWidth: State<Dp>,
    val itemRowWidth: State<Dp>,
    val labelAlpha: State<Float>,
)
