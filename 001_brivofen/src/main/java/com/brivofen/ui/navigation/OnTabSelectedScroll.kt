/*
 * Jumps the pager to targetPage immediately, with no animation between pages.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.pager.PagerState

private suspend fun scrollToTab(
    pagerState: PagerState,
    targetPage: Int,
) {
    pagerState.scrollToPage(targetPage)
}
