/*
 * Pairs a vector icon with title and description string resources for one feature.
 */
package com.brivofen.ui.products

import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.StringResource

data class PlusFeature(
    val icon: ImageVector,
    val title: StringResource,
    val description: StringResource,
)
