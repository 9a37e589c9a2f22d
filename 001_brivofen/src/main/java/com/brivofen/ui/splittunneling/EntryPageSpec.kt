/*
 * Groups a page's display texts, its entry limit, an optional note and an optional composable
 * slot.
 */
package com.brivofen.ui.splittunneling

import androidx.compose.runtime.Composable

internal data class EntryPageSpec(
    val title: String,
    val addLabel: String,
    val placeholder: String,
    val emptyText: String,
    val limit: Int,
    val note: String? = null,
    val emptyIllustration: (@Composable () -> Unit)? = null
)
