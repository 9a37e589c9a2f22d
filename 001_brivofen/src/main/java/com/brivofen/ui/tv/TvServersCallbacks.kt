package com.brivofen.ui.tv

/**
 * Callbacks/flags passed to the Servers tab.
 */
internal data class TvServersCallbacks(
    val onUpgrade: () -> Unit,
    val canUpgrade: Boolean,
    val onReturnHome: () -> Unit,
)
