/*
 * Sorts the window size into a VpnAdaptive and exposes it through LocalVpnAdaptive.
 * rememberVpnAdaptive computes the value from the window size in dp, and vpnAdaptive reads
 * whatever the local currently holds.
 */
package com.brivofen.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf

/** Default: phone, not compact height. */
val LocalVpnAdaptive: ProvidableCompositionLocal<VpnAdaptive> =
    staticCompositionLocalOf { VpnAdaptive(VpnWidthBucket.Phone, false) }

@Composable
fun vpnAdaptive(): VpnAdaptive = LocalVpnAdaptive.current

@Composable
fun rememberVpnAdaptive(): VpnAdaptive {
    val size = rememberWindowSizeDp()
    // Truncates to whole dp, so a width of 359.9 dp counts as 359 and stays Tight.
    val wDp = size.width.value.toInt()
    val hDp = size.height.value.toInt()
    val bucket = when {
        wDp < 360 -> VpnWidthBucket.Tight
        wDp < 600 -> VpnWidthBucket.Phone
        else -> VpnWidthBucket.Wide
    }
    val isCompactHeight = hDp < 600
    // Keyed on the derived values, so a resize within the same bucket and height class returns the
    // same instance.
    return remember(bucket, isCompactHeight) {
        VpnAdaptive(
            widthBucket = bucket,
            isCompactHeight = isCompactHeight,
        )
    }
}
