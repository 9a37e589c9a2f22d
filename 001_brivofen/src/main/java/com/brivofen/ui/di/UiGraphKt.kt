/*
 * Exposes the app's UiGraph to Compose through a static composition local with no usable default.
 */
@file:JvmName("UiGraphKt")

package com.brivofen.ui.di

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

public val LocalUiGraph: ProvidableCompositionLocal<UiGraph> = staticCompositionLocalOf {
    // Reading LocalUiGraph with no provider above it throws IllegalStateException instead of
    // returning a graph.
    error("UiGraph not provided")
}
