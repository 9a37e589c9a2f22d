/*
 * Animates the pager to page 1 instead of jumping there at once.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.pager.PagerState

private suspend fun animateToServersPage(pagerState: PagerState) {
    pagerState.animateScrollToPage(1)
}
