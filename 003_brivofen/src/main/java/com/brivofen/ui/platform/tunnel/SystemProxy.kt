/*
 * Contract for checking, installing and restoring the system proxy, with crash recovery and a
 * callback when steering is lost.
 */
package com.brivofen.ui.platform.tunnel

import com.brivofen.core.error.SystemProxyReason

interface SystemProxy {

  fun preflight(): SystemProxyReason?

  fun isInstalled(): Boolean

  fun enable(keepOnFailure: Boolean = false): Boolean

  val lastRefusal: SystemProxyReason?

  fun restore()

  fun recoverAfterCrash()

  fun onProcessExit() {}

  var onSteeringLost: (() -> Unit)?
}
