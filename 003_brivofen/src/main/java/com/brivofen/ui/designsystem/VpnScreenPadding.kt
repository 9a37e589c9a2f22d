/*
 * Maps the current adaptive width bucket to gutter sizes, so screens read one composable value
 * instead of branching on width themselves.
 */
package com.brivofen.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Horizontal gutters by [VpnWidthBucket]: tight 12dp, phone 16dp, wide 24dp.
 */
object VpnScreenPadding {
    val horizontal: Dp
        @Composable
        get() =
            when (vpnAdaptive().widthBucket) {
                VpnWidthBucket.Tight -> 12.dp
                VpnWidthBucket.Phone -> 16.dp
                VpnWidthBucket.Wide -> 24.dp
            }

    /** Leading offset for section header rows. */
    val sectionHeaderStart: Dp
        @Composable
        get() =
            when (vpnAdaptive().widthBucket) {
                // Header starts sit past the gutter in each bucket: 18 against 12, 24 against 16,
                // 28 against 24.
                VpnWidthBucket.Tight -> 18.dp
                VpnWidthBucket.Phone -> 24.dp
                VpnWidthBucket.Wide -> 28.dp
            }

    // Call-style spellings of the two gutters, for callers that write horizontal().
    @Composable
    fun horizontal(): Dp = horizontal

    @Composable
    fun sectionHeaderStart(): Dp = sectionHeaderStart
}
