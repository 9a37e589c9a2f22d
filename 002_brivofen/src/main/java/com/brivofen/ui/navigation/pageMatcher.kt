/*
 * Builds a suspending predicate that is true only when the current page equals page.
 */
package com.brivofen.ui.navigation

internal fun pageMatcher(
    page: Int
): suspend (Int) -> Boolean = { current ->
    current == page
}
