/*
 * Animates the pager to zero-based index 2, which is the third page.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.pager.PagerState

internal suspend fun homePagerAnimateToPageTwo(pagerState: PagerState) {
    pagerState.animateScrollToPage(2)
}
