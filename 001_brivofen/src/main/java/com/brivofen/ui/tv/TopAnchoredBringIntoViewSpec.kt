package com.brivofen.ui.tv

import androidx.compose.animation.core.AnimationSpec
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.BringIntoViewSpec

/**
 * Brings focused items into view while keeping them anchored toward the top,
 * leaving [edgeMarginPx] between the item and the viewport edges.
 */
private class TopAnchoredBringIntoViewSpec(
    private val scrollState: ScrollState,
    private val edgeMarginPx: Float,
) : BringIntoViewSpec {

    override fun calculateScrollDistance(
        offset: Float,
        size: Float,
        containerSize: Float,
    ): Float {
        // offset is relative to the viewport; adding the scroll position gives the item's position
        // in the whole content, so the target below is an absolute scroll value.
        val scrolled = scrollState.value.toFloat()
        val itemStart = offset + scrolled
        val itemEnd = itemStart + size
        val target = when {
            // Fits within the first screen: scroll back to the top.
            itemEnd <= containerSize -> 0f
            // Otherwise reveal its end plus the margin, without scrolling
            // its start past the margin at the top.
            else -> (itemEnd + edgeMarginPx - containerSize)
                .coerceAtMost(itemStart - edgeMarginPx)
                .coerceAtLeast(0f)
        }
        // Returns a delta from the current scroll. E.g. container 1000, margin 40, item
        // 1100..1300, scrolled 200: target 340, result 140.
        return target - scrolled
    }

    @Suppress("DEPRECATION")
    override val scrollAnimationSpec: AnimationSpec<Float>
        get() = super.scrollAnimationSpec
}
