package com.brivofen.ui.platform

/**
 * Guards a VPN connect behind the platform's tunnel preparation.
 */
fun interface VpnSessionGate {
    /** Prepare the VPN session; invoke [onReady] once it is ready. */
    fun ensurePrepared(onReady: () -> Unit)
}
