/*
 * Suspending identity function that returns the given flag value unchanged.
 */
package com.brivofen.ui.navigation

@Suppress("FunctionNaming")
suspend fun passThroughFlag(flag: Boolean): Boolean = flag
