/*
 * Pairs a choice's option list with the currently selected value.
 */
package com.brivofen.ui.components

import androidx.compose.runtime.Immutable

@Immutable
data class SingleChoice<T>(
    val options: List<ChoiceOption<T>>,
    val selected: T,
)
