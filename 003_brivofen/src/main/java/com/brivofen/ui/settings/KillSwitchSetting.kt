package com.brivofen.ui.settings

import androidx.compose.runtime.Immutable

/**
 * Kill-switch state for the settings row: the host variant, the current values and their change callbacks.
 */
@Immutable
class KillSwitchSetting(
    val host: KillSwitchHost,
    val enabled: Boolean,
    val allowLocalNetwork: Boolean,
    val onEnabledChange: (Boolean) -> Unit,
    /** May be null. */
    val onAllowLocalNetworkChange: ((Boolean) -> Unit)?,
)
