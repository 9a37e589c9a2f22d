package com.brivofen.ui.referral.intro

import androidx.compose.runtime.Composable

/**
 * Scene canvas shown without content.
 */
@Composable
internal fun ReferralIntroPagesContent() {
    // Passing null here means this composable contributes nothing beyond the bare canvas.
    IntroSceneCanvas(screen = null)
}
