/*
 * Sizes for one skeleton row: leading element, title and subtitle widths, ping flag.
 */
package com.brivofen.ui.components

import androidx.compose.ui.unit.Dp

private data class SkeletonRowSpec(
    val leadingSize: Dp,
    val titleWidth: Dp,
    val subtitleWidth: Dp,
    val showPing: Boolean = false,
)
