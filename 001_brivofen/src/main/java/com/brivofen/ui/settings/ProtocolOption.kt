/*
 * Pairs a ProtocolPreference value with its label and description text.
 */
package com.brivofen.ui.settings

import com.brivofen.data.settings.ProtocolPreference

internal data class ProtocolOption(
    val value: ProtocolPreference,
    val label: String,
    val description: String,
)
