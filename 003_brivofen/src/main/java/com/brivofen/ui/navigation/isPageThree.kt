/*
 * Suspending predicate that matches only page index 3.
 */
package com.brivofen.ui.navigation

private val isPageThree: suspend (Int) -> Boolean = { page -> page == 3 }
