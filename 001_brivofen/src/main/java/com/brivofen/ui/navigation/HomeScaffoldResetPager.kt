/*
 * Snaps the pager to page 0 at once, skipping the animated scroll.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.pager.PagerState

private suspend fun resetHomeScaffoldPagerToFirstPage(pagerState: PagerState) {
    pagerState.scrollToPage(0)
}
