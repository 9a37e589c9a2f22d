/*
 * Keeps macOS from putting the process into App Nap while the tunnel is busy, using one
 * NSProcessInfo activity token for the whole process. followTunnel merges the connection state and
 * the kill-switch flag into one working boolean and calls begin or end each time that boolean
 * changes. Both take the same lock and treat the token field as the record of whether an activity
 * is held, so a repeated begin or end does nothing.
 */
package com.brivofen.ui.platform.macos

import com.sun.jna.Pointer
import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopOs
import com.brivofen.vpn.VpnConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * Mac App Nap, answered once at the process level.
 *
 * <p>This holds `NSProcessInfo`'s activity — `NSActivityUserInitiatedAllowingIdleSystemSleep`
 * forbids App Nap without pinning the machine awake — for exactly as long as the tunnel is doing
 * work: while it is connecting, up, or on its way down, or while the kill switch is blocking.
 */
object MacOsProcessActivity {
    private val lock = Any()
    /**
     * Holds the retained token while an activity is held and null otherwise; only begin sets it
     * and only end clears it.
     */
    private var activity: Pointer? = null

    private const val USER_INITIATED_ALLOWING_IDLE_SYSTEM_SLEEP = 0x00EFFFFFL
    private const val REASON = "Acme Tunnel keeps the VPN connection running"

    /** Follow the tunnel and hold (or release) the activity as it moves. No-op off macOS. */
    fun followTunnel(
        scope: CoroutineScope,
        state: StateFlow<VpnConnectionState>,
        killSwitchBlocking: StateFlow<Boolean>,
    ) {
        // Returns before launching anything, so off macOS no collector runs and no native call is
        // made.
        if (!DesktopOs.isMac) return
        scope.launch {
            // A blocking kill switch alone keeps the activity held while the tunnel is idle, and
            // distinctUntilChanged drops repeated values so begin and end run only when the
            // combined value flips.
            state.combine(killSwitchBlocking) { connection, blocking ->
                blocking || keepsTunnelWork(connection)
            }
                .distinctUntilChanged()
                .collect { working ->
                    if (working) begin() else end()
                }
        }
    }

    internal fun keepsTunnelWork(state: VpnConnectionState): Boolean = when (state) {
        is VpnConnectionState.Connecting,
        is VpnConnectionState.Connected,
        is VpnConnectionState.Disconnecting,
        -> true
        else -> false
    }

    /** Idempotent: does nothing while an activity is already held. */
    internal fun begin() {
        synchronized(lock) {
            if (activity != null) return
            runCatching {
                Foundation.autoreleasing {
                    val info = processInfo()
                    // A nil reply becomes an error, so activity stays null and a later begin can
                    // try again.
                    val token = ObjC.send(
                        info,
                        "beginActivityWithOptions:reason:",
                        USER_INITIATED_ALLOWING_IDLE_SYSTEM_SLEEP,
                        Foundation.string(REASON),
                    ) ?: error("beginActivityWithOptions returned nil")
                    // Retained so the token outlives the autorelease pool.
                    ObjC.sendVoid(token, "retain")
                    // Assigned only after the retain, so a failure anywhere above leaves nothing
                    // recorded as held.
                    activity = token
                }
                UiLog.d("MacOsProcessActivity: tunnel up, App Nap off")
            }.onFailure { UiLog.e(it, "MacOsProcessActivity: could not begin the tunnel activity") }
        }
    }

    internal fun end() {
        synchronized(lock) {
            val token = activity ?: return
            // Cleared before the native calls, so even if endActivity or release throws, the same
            // token is never ended twice.
            activity = null
            runCatching {
                Foundation.autoreleasing {
                    val info = processInfo()
                    ObjC.sendVoid(info, "endActivity:", token)
                    // Balances the retain taken in begin.
                    ObjC.sendVoid(token, "release")
                }
                UiLog.d("MacOsProcessActivity: tunnel down, App Nap allowed again")
            }.onFailure { UiLog.e(it, "MacOsProcessActivity: could not end the tunnel activity") }
        }
    }

    /**
     * A nil reply throws, and the caller's runCatching logs it as an error.
     */
    private fun processInfo(): Pointer =
        ObjC.send(ObjC.classNamed("NSProcessInfo"), "processInfo")
            ?: error("No NSProcessInfo")
}
