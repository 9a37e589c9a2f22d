/*
 * Holds a pill's optional string-resource label, a raw text label, and its tone.
 */
package com.brivofen.ui.products

import org.jetbrains.compose.resources.StringResource

data class ProductPill(
    val label: StringResource?,
    val rawLabel: String,
    val tone: PillTone,
)
