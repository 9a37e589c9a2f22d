/*
 * Describes one supported platform by its localized title, its description and its icon.
 */
package com.brivofen.ui.support

import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.StringResource

data class SupportedPlatform(
    val title: StringResource,
    val description: StringResource,
    val icon: ImageVector,
)
