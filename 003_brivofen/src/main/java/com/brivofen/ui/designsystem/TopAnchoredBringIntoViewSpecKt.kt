/*
 * Swaps in the top-anchored scroll spec only on TV, and sizes its margin by turning the Xxl
 * spacing token into pixels with the current density.
 */
@file:JvmName("TopAnchoredBringIntoViewSpecKt")

package com.brivofen.ui.designsystem

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalDensity

/**
 * 仅在 TV 上为 [content] 提供 [TopAnchoredBringIntoViewSpec]（边距为 VpnSpacing.Xxl）；
 * 非 TV 时直接组合 [content]，保持默认 bringIntoView 行为。
 */
@Composable
fun TvTopAnchoredScroll(scrollState: ScrollState, content: @Composable () -> Unit) {
    if (!LocalIsTv.current) {
        content()
        return
    }
    val edgeMarginPx = with(LocalDensity.current) { VpnSpacing.Xxl.toPx() }
    // The remember is keyed on the scroll state and the pixel margin, so a density change or a new
    // scroll state builds a fresh spec.
    val spec = remember(scrollState, edgeMarginPx) {
        TopAnchoredBringIntoViewSpec(scrollState, edgeMarginPx)
    }
    CompositionLocalProvider(LocalBringIntoViewSpec provides spec, content = content)
}
