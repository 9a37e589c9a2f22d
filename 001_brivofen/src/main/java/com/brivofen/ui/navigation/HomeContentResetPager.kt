/*
 * Jumps the pager straight to page 0, without any scroll animation.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.pager.PagerState

private suspend fun resetPagerToFirstPage(pagerState: PagerState) {
    pagerState.scrollToPage(0)
}
