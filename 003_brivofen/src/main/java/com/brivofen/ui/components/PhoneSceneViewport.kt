/*
 * Sizes a phone scene's visible height and bottom fade. Font scale pinning is on by default.
 */
package com.brivofen.ui.components

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp

@Immutable
data class PhoneSceneViewport(
    val height: Dp,
    val bottomFade: Dp,
    val pinFontScale: Boolean = true,
)
