/*
 * Sets a choice row's label line limit, which defaults to one, and its vertical padding.
 */
package com.brivofen.ui.components

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp
import com.brivofen.ui.designsystem.VpnSpacing

@Immutable
data class ChoiceRowStyle(
    val labelMaxLines: Int = 1,
    val verticalPadding: Dp = VpnSpacing.md,
)
