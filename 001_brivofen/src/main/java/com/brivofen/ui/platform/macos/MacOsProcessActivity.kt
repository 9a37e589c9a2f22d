package com.brivofen.ui.platform.macos

import com.sun.jna.Pointer
import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopOs
import com.brivofen.vpn.VpnConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Keeps the process out of App Nap for as long as the VPN tunnel has work to do.
 *
 * While there is tunnel work we hold an `NSProcessInfo` activity with
 * `UserInitiatedAllowingIdleSystemSleep`, which keeps the process out of App Nap while still
 * allowing idle system sleep.
 */
object MacOsProcessActivity {
    private val lock = Any()

    /** The retained activity token, `null` while nothing is held. */
    private var activity: Pointer? = null

    /**
     * Whether the process should stay out of App Nap in this state.
     * Only connecting, connected and disconnecting keep the activity held.
     */
    private fun VpnConnectionState.keepsTunnelWork(): Boolean = when (this) {
        is VpnConnectionState.Connecting,
        is VpnConnectionState.Connected,
        is VpnConnectionState.Disconnecting,
        -> true
        else -> false
    }

    /**
     * Starts mirroring [state] into the activity for the lifetime of [scope]. Runs on every OS
     * and is a no-op off macOS, so callers don't need to guard it.
     */
    fun followTunnel(
        scope: CoroutineScope,
        state: StateFlow<VpnConnectionState>,
    ) {
        if (DesktopOs.isMac) {
            // distinctUntilChanged calls begin or end only when tunnel work starts or stops;
            // Connecting to Connected maps true to true and calls nothing.
            scope.launch { state.map { it.keepsTunnelWork() }.distinctUntilChanged().collect { if (it) begin() else end() } }
        }
    }

    /** Takes the activity if it is not already held. */
    private fun begin() {
        // Serialises begin and end, so they never interleave even when followTunnel has been
        // called from several scopes.
        synchronized(lock) {
            // Repeated begins keep the one held token instead of retaining a second.
            if (activity != null) return
            runCatching {
                Foundation.autoreleasing {
                    val processInfo = processInfo()
                    val token = ObjC.send(
                        processInfo,
                        "beginActivityWithOptions:reason:",
                        USER_INITIATED_ALLOWING_IDLE_SYSTEM_SLEEP,
                        Foundation.string(REASON),
                    ) ?: error("beginActivityWithOptions returned nil")
                    // Hold on to the token across autorelease pools so the activity outlives this call.
                    ObjC.sendVoid(token, "retain")
                    // Set only after retain succeeds, so a failure leaves activity null and a
                    // later begin tries again.
                    activity = token
                }
                UiLog.d("MacOsProcessActivity: tunnel up, App Nap off")
            }.onFailure { UiLog.e(it, "MacOsProcessActivity: could not begin the tunnel activity") }
        }
    }

    /** Releases the activity if it is held. Idempotent. */
    private fun end() {
        synchronized(lock) {
            val token = activity ?: return
            // Cleared before the native calls, so even if endActivity or release throws, the next
            // begin takes a fresh activity.
            activity = null
            runCatching {
                Foundation.autoreleasing {
                    val processInfo = processInfo()
                    ObjC.sendVoid(processInfo, "endActivity:", token)
                    ObjC.sendVoid(token, "release")
                }
                UiLog.d("MacOsProcessActivity: tunnel down, App Nap allowed again")
            }.onFailure { UiLog.e(it, "MacOsProcessActivity: could not end the tunnel activity") }
        }
    }

    /**
     * A nil result throws here; callers catch it in runCatching and log it.
     */
    private fun processInfo(): Pointer =
        ObjC.send(ObjC.classNamed("NSProcessInfo"), "processInfo")
            ?: error("No NSProcessInfo")

    // NSActivityUserInitiatedAllowingIdleSystemSleep
    private const val USER_INITIATED_ALLOWING_IDLE_SYSTEM_SLEEP = 0x00EFFFFFL

    private const val REASON = "VaultVPN keeps the VPN connection running"
}
