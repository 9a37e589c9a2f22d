/*
 * Moves the pager straight to index zero with no animation.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.pager.PagerState

internal suspend fun homePagerScrollToFirstPage(pagerState: PagerState) {
    pagerState.scrollToPage(0)
}
