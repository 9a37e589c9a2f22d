package com.brivofen.ui.components

import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color

/** Shared gradient colors and transition progress for shimmer elements. */
@Stable
internal class ShimmerState(
    internal val colors: List<Color>,
    internal val translate: State<Float>,
)
