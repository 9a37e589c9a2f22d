/*
 * Reports whether the given integer equals 3, nothing else.
 */
package com.brivofen.ui.navigation

private suspend fun homeContentIsThree(value: Int): Boolean = value == 3
