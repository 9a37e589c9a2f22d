/*
 * Suspending predicate that returns its Boolean unchanged, so only true passes.
 */
package com.brivofen.ui.navigation

private val passesFilter: suspend (Boolean) -> Boolean = { enabled -> enabled }
