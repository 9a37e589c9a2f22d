/*
 * Holds the width bucket and compact-height flag that rememberVpnAdaptive derives.
 */
package com.brivofen.ui.designsystem

data class VpnAdaptive(
    val widthBucket: VpnWidthBucket,
    val isCompactHeight: Boolean,
)
