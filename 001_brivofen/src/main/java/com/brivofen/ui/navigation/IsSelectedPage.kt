/*
 * Returns true only when currentPage equals page, for example 2 and 2.
 */
package com.brivofen.ui.navigation

private suspend fun isSelectedPage(
    currentPage: Int,
    page: Int,
) = currentPage == page
