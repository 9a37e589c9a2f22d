/*
 * Animates the pager to page 1, suspending until the scroll animation finishes.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.pager.PagerState

private suspend fun animateToSecondHomePage(pagerState: PagerState) {
    pagerState.animateScrollToPage(1)
}
