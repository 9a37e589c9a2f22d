/*
 * Holds a pager state and, when invoked, animates that pager to page index 0.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

/** HomePager action — animate to the first page. */
internal class HomePagerAnimateToFirstPage(
    private val pagerState: PagerState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the scroll animation ends.
     */
    override suspend fun invoke(scope: CoroutineScope) =
        pagerState.animateScrollToPage(0)
}
