/*
 * Decides how far a scrollable container must move to reveal a child. It returns to the very top
 * whenever the child fits within the first screen of content, and otherwise scrolls minimally with
 * a margin.
 */
package com.brivofen.ui.designsystem

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.gestures.BringIntoViewSpec
import kotlin.math.min
import kotlin.ranges.coerceAtLeast

/**
 * 自定义 [BringIntoViewSpec]：项目在内容坐标中能落在首屏内时滚回顶部；
 * 否则滚到刚好露出其底边（留 [edgeMarginPx]），但不超过把其顶边放在边距处的位置。
 */
class TopAnchoredBringIntoViewSpec(
    private val scrollState: ScrollState,
    private val edgeMarginPx: Float,
) : BringIntoViewSpec {
    override fun calculateScrollDistance(offset: Float, size: Float, containerSize: Float): Float {
        val scrolled = scrollState.value.toFloat()
        val targetTop = offset + scrolled // 可滚动内容坐标系中的项目顶边
        val targetBottom = targetTop + size
        val targetValue =
            if (targetBottom <= containerSize) {
                0f // 首屏内可完整容纳 → 回到顶部
            } else {
                // For example, with scrolled 500, offset 200, size 300, container 800 and margin
                // 40, the top is 700 and the bottom 1000, and min(240, 660) gives a target of 240.
                min(targetBottom + edgeMarginPx - containerSize, targetTop - edgeMarginPx).coerceAtLeast(0f)
            }
        // This converts the absolute target into a delta from the current position, so 240 − 500 =
        // −260 scrolls upward.
        return targetValue - scrolled
    }
}
