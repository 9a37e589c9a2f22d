package com.brivofen.ui.main

import com.brivofen.data.VpnServer

/**
 * Offer of the free allowance on [row], along with whether the bridge is in use and
 * whether the connect attempt failed.
 */
data class FreeAllowanceOffer(
    val row: VpnServer,
    val sizeBytes: Long,
    val bridgeInUse: Boolean,
    val connectFailed: Boolean,
)
