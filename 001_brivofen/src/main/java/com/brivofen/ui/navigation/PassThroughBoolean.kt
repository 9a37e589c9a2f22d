/*
 * Returns its Boolean argument unchanged, from a function callers must suspend on.
 */
package com.brivofen.ui.navigation

private suspend fun passThroughBoolean(value: Boolean) = value
