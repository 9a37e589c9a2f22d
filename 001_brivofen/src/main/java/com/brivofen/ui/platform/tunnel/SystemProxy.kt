package com.brivofen.ui.platform.tunnel

import com.brivofen.core.error.SystemProxyReason

/**
 * Points the operating system's own proxy settings at the local connectors for
 * the duration of a session, then gives them back.
 */
interface SystemProxy {
    /** Checks whether steering can be applied; returns the reason it cannot, or null. */
    fun preflight(): SystemProxyReason?

    /**
     * Steers the proxy channels at the local connectors. Returns true once the
     * steer is in place, or false when it was refused.
     */
    fun enable(): Boolean

    /** Puts the captured snapshot back. */
    fun restore()

    /** Reconciles proxy state left behind by an earlier crash. */
    fun recoverAfterCrash()

    /** True when our endpoints are in place. */
    val isInstalled: Boolean

    /** Fired when steering has been lost. */
    var onSteeringLost: (() -> Unit)?

    /** The reason a recent [enable] was refused, or null. */
    val lastRefusal: SystemProxyReason?

    /** Hook run when the process exits; does nothing by default. */
    fun onProcessExit() {}
}
