/*
 * Suspending helper on a coroutine scope that jumps the pager to page 0 without animation.
 */
package com.brivofen.ui.navigation

import androidx.compose.foundation.pager.PagerState

import kotlinx.coroutines.CoroutineScope

private suspend fun CoroutineScope.scrollToFirstPage(
    pagerState: PagerState
) {
    pagerState.scrollToPage(page = 0)
}
