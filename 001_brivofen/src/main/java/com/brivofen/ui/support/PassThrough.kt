package com.brivofen.ui.support

/** Returns the toggle value unchanged. */
private suspend fun passThrough(enabled: Boolean): Boolean = enabled
