/*
 * Builds a suspending predicate that matches only the given page; for example, isCurrentPage(2)
 * accepts 2 and rejects 3.
 */
package com.brivofen.ui.navigation

private fun isCurrentPage(page: Int): suspend (Int) -> Boolean = { current -> current == page }
