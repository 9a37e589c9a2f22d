/*
 * Holds a pager state and, when invoked, moves it to page index 0 at once, without animating.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

/** HomePager effect — scroll to the first page. */
internal class HomePagerScrollToFirstPage(
    private val pagerState: PagerState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) =
        pagerState.scrollToPage(0)
}
