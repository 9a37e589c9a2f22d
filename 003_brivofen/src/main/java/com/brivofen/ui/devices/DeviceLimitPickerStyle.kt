package com.brivofen.ui.devices

import androidx.compose.runtime.Immutable
import androidx.compose.ui.unit.Dp

/**
 * Visual tokens for the device limit picker.
 *
 * @property maxHeight Maximum height of the picker panel.
 * @property highlightSelected Whether the selected entry is highlighted.
 */
@Immutable
data class DeviceLimitPickerStyle(
    val maxHeight: Dp,
    val highlightSelected: Boolean,
)
