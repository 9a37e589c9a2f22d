package com.brivofen.ui.platform.windows

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.Structure
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.win32.StdCallLibrary
import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopOs
import com.brivofen.vpn.VpnConnectionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Lets **power throttling** follow the tunnel. While the tunnel is connecting, connected or
 * disconnecting we ask Windows for `HighQoS` on our process. Once the tunnel is down we
 * hand scheduling back to the system.
 *
 * No-op off Windows.
 */
object WindowsPowerThrottling {

    /** Ties throttling to [state]: busy = high QoS, quiet = back to the system. */
    fun followTunnel(scope: CoroutineScope, state: StateFlow<VpnConnectionState>) {
        if (!DesktopOs.isWindows) return
        scope.launch {
            // Connecting, Connected and Disconnecting count as busy and every other state as
            // quiet. Duplicates are dropped, so Connecting to Connected makes no native call, and
            // the current value is applied once when collection starts.
            state.map {
                it is VpnConnectionState.Connecting ||
                    it is VpnConnectionState.Connected ||
                    it is VpnConnectionState.Disconnecting
            }.distinctUntilChanged().collect { busy -> apply(busy) }
        }
    }

    private fun apply(highQos: Boolean) {
        try {
            val state = PowerThrottlingState().apply {
                Version = CURRENT_VERSION
                // With the control bit set and the state bit clear, execution-speed throttling is
                // turned off (HighQoS). A zero control mask hands the choice back to Windows.
                ControlMask = if (highQos) EXECUTION_SPEED else 0
                StateMask = 0
            }
            // Copies the Kotlin fields into native memory; without it the call would read stale
            // bytes.
            state.write()
            if (!Kernel32Ext.INSTANCE.SetProcessInformation(
                    Kernel32.INSTANCE.GetCurrentProcess(),
                    PROCESS_POWER_THROTTLING,
                    state.pointer,
                    state.size(),
                )
            ) {
                error("SetProcessInformation failed: error ${Native.getLastError()}")
            }
            UiLog.d(
                if (highQos) "WindowsPowerThrottling: tunnel up, HighQoS"
                else "WindowsPowerThrottling: tunnel down, system-managed",
            )
        } catch (e: Throwable) {
            // Catching Throwable also covers link errors, so a failure is only logged and the
            // collector keeps running.
            UiLog.w("WindowsPowerThrottling: ${e.message}")
        }
    }

    // winnt.h PROCESS_INFORMATION_CLASS::ProcessPowerThrottling.
    private const val PROCESS_POWER_THROTTLING = 4
    private const val CURRENT_VERSION = 1

    // PROCESS_POWER_THROTTLING_EXECUTION_SPEED.
    private const val EXECUTION_SPEED = 0x1

    /** `PROCESS_POWER_THROTTLING_STATE` — the three DWORD fields fix the struct size at 12. */
    @Structure.FieldOrder("Version", "ControlMask", "StateMask")
    class PowerThrottlingState : Structure() {
        @JvmField var Version: Int = 0
        @JvmField var ControlMask: Int = 0
        @JvmField var StateMask: Int = 0
    }

    /** `SetProcessInformation` from kernel32. */
    private interface Kernel32Ext : StdCallLibrary {
        fun SetProcessInformation(
            hProcess: WinNT.HANDLE,
            processInformationClass: Int,
            processInformation: Pointer,
            processInformationSize: Int,
        ): Boolean

        companion object {
            /**
             * Lazy, so kernel32 is bound only on the first apply, which only happens on Windows.
             */
            val INSTANCE: Kernel32Ext by lazy {
                Native.load("kernel32", Kernel32Ext::class.java)
            }
        }
    }
}
