/*
 * A file-private, immutable pair of a legend label and its figure text.
 */
package com.brivofen.ui.whitelist

import androidx.compose.runtime.Immutable

@Immutable
internal data class LegendItem(
    val label: String,
    val figure: String,
)
