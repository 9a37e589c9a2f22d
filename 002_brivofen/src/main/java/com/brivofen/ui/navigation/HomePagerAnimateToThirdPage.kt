/*
 * Holds a pager state and, when invoked, animates that pager to zero-based index 2.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope

/** HomePager action — animate to the third page. */
internal class HomePagerAnimateToThirdPage(
    private val pagerState: PagerState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Suspends until the scroll animation ends.
     */
    override suspend fun invoke(scope: CoroutineScope) =
        pagerState.animateScrollToPage(2)
}
