/*
 * Returns its Boolean argument unchanged, with no suspension point inside.
 */
package com.brivofen.ui.navigation

private suspend fun homeContentPassThrough(value: Boolean): Boolean = value
