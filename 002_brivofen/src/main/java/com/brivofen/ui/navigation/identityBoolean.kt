/*
 * Suspending identity function that returns its Boolean argument unchanged.
 */
package com.brivofen.ui.navigation

private suspend fun identityBoolean(
    value: Boolean
): Boolean = value
