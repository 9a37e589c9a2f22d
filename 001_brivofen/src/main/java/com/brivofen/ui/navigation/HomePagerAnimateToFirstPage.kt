/*
 * Animates the home pager to page index zero and suspends until the animation finishes.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.pager.PagerState

internal suspend fun homePagerAnimateToFirstPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(0)
}
