/*
 * Picks horizontal insets from the width bucket that vpnAdaptive() reports; in each bucket the
 * section header start sits further in than the body padding.
 */
package com.brivofen.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/** Semantic horizontal padding from current width bucket (12 / 16 / 24). */
object VpnScreenPadding {
    /**
     * The when has no else, so any new bucket must get a case here before this compiles.
     */
    @Composable
    fun horizontal(): Dp = when (vpnAdaptive().widthBucket) {
        VpnWidthBucket.Tight -> 12.dp
        VpnWidthBucket.Phone -> 16.dp
        VpnWidthBucket.Wide -> 24.dp
    }

    /** Start inset for section labels (18 / 24 / 28). */
    @Composable
    fun sectionHeaderStart(): Dp = when (vpnAdaptive().widthBucket) {
        VpnWidthBucket.Tight -> 18.dp
        VpnWidthBucket.Phone -> 24.dp
        VpnWidthBucket.Wide -> 28.dp
    }
}
