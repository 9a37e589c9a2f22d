package com.brivofen.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Bottom navigation icon descriptor backed by [ImageVector].
 */
data class BottomNavIcon(val imageVector: ImageVector)
