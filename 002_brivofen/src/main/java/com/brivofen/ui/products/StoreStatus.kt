package com.brivofen.ui.products

import org.jetbrains.compose.resources.StringResource

/** Status line with an optional date and an alert flag. */
data class StoreStatus(
    val text: StringResource,
    val dateEpochSeconds: Long? = null,
    val alert: Boolean = false,
)
