package com.brivofen.ui.referral.intro

import androidx.compose.animation.core.tween
import androidx.compose.foundation.pager.PagerState

import com.brivofen.ui.designsystem.AnimationConstants

/**
 * Move the carousel to a page: an eased 280ms turn under normal
 * motion, the instant cut under reduced motion.
 */
suspend fun turnToPage(
    reduced: Boolean,
    pager: PagerState,
    page: Int,
) {
    if (reduced) {
        // Jumps straight to the page without animating.
        pager.scrollToPage(page)
    } else {
        // Suspends until the turn finishes; cancelling the calling coroutine stops it partway.
        pager.animateScrollToPage(
            page = page,
            animationSpec =
                tween(
                    durationMillis = 280,
                    easing = AnimationConstants.Easings.inOut,
                ),
        )
    }
}
