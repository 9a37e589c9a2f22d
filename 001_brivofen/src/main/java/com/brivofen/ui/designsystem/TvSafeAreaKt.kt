/*
 * Gives TV safe-area padding from TvSafeArea only when LocalIsTv is true and
 * LocalTvSafeAreaApplied is false; otherwise both functions return 0.dp.
 */
package com.brivofen.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Defaults to false, so padding applies until an enclosing provider sets it true.
 */
val LocalTvSafeAreaApplied: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }

@Composable
fun tvSafeHorizontal(): Dp = if (LocalIsTv.current && !LocalTvSafeAreaApplied.current) {
    TvSafeArea.horizontal
} else {
    0.dp
}

@Composable
fun tvSafeVertical(): Dp = if (LocalIsTv.current && !LocalTvSafeAreaApplied.current) {
    TvSafeArea.vertical
} else {
    0.dp
}
