package com.brivofen.ui.tv

import androidx.compose.ui.graphics.vector.ImageVector
import org.jetbrains.compose.resources.StringResource

/** One rail item: its section, icon and label. */
internal data class TvRailEntry(
    val section: TvSection,
    val icon: ImageVector,
    val label: StringResource,
)
