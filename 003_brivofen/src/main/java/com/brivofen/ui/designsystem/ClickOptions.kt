package com.brivofen.ui.designsystem

import androidx.compose.runtime.Immutable
import androidx.compose.ui.semantics.Role

/**
 * Options for clickable modifiers: enabled state, semantic [role] and
 * accessibility [onClickLabel].
 */
@Immutable
data class ClickOptions(
    val enabled: Boolean = true,
    val role: Role? = null,
    val onClickLabel: String? = null,
)
