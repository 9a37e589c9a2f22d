/*
 * A second identity predicate on Boolean that returns its input, so it matches only true.
 */
package com.brivofen.ui.navigation

private val passesFilterAgain: suspend (Boolean) -> Boolean = { enabled -> enabled }
