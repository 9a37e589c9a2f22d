package com.brivofen.ui.settings

import androidx.compose.runtime.Immutable

/**
 * Haptic-feedback preference state: the current value and a callback for changes.
 */
@Immutable
class HapticsSetting(
    val enabled: Boolean,
    /** Receives the new value. */
    val onChange: (Boolean) -> Unit,
)
