package com.brivofen.ui.designsystem

import androidx.compose.material3.Shapes

/**
 * All five slots share one shape, so no component gets larger rounding.
 */
private val UnifiedCorner = VpnRadius.unifiedShape

/** Material 3 shapes with the unified corner in every slot. */
val VpnShapes: Shapes = Shapes(
    extraSmall = UnifiedCorner,
    small = UnifiedCorner,
    medium = UnifiedCorner,
    large = UnifiedCorner,
    extraLarge = UnifiedCorner,
)
