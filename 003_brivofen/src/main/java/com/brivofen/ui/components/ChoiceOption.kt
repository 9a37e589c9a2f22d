/*
 * Holds one selectable value with its label and an optional description.
 */
package com.brivofen.ui.components

import androidx.compose.runtime.Immutable

@Immutable
data class ChoiceOption<T>(
    val value: T,
    val label: String,
    val description: String? = null,
)
