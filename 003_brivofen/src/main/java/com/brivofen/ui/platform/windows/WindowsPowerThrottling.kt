/*
 * Folds tunnel state and the kill-switch flag into one on/off value and passes each distinct
 * change to a native process-information call through a JNA structure. On other platforms nothing
 * is launched. Native failures are logged and never propagated.
 */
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
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

// On Windows, opts the process into HighQoS (execution-speed throttling off) while a tunnel
// is up or the kill switch is blocking, with one attempt per change, and hands timing back
// to the system's management otherwise.
internal object WindowsPowerThrottling {

  /**
   * Each call launches a separate collector that runs until scope is cancelled. Because both
   * StateFlows already hold values, the first setting is applied as soon as collection starts.
   */
  fun followTunnel(
    scope: CoroutineScope,
    state: StateFlow<VpnConnectionState>,
    killSwitchBlocking: StateFlow<Boolean>,
  ) {
    if (!DesktopOs.isWindows()) return
    scope.launch {
      // A blocking kill switch keeps the value true whatever the VPN state. Connecting, Connected
      // and Disconnecting all count as up, so Connecting then Connected is dropped as a repeat and
      // no native call is made. The value falls back to false only after Disconnecting ends with
      // the kill switch off.
      state.combine(killSwitchBlocking) { vpn, blocking ->
          blocking ||
            vpn is VpnConnectionState.Connecting ||
            vpn is VpnConnectionState.Connected ||
            vpn is VpnConnectionState.Disconnecting
        }
        .distinctUntilChanged()
        .collect { up -> apply(up) }
    }
  }

  private fun apply(highQos: Boolean) {
    runCatching {
        val state =
          PowerThrottlingState().also {
            it.Version = PROCESS_POWER_THROTTLING_CURRENT_VERSION
            // Setting the execution-speed bit in ControlMask while leaving it clear in StateMask
            // turns throttling off. A zero ControlMask leaves the decision to the system.
            it.ControlMask =
              if (highQos) PROCESS_POWER_THROTTLING_EXECUTION_SPEED else 0
            it.StateMask = 0
            // The structure is passed below as a raw pointer, so JNA does not sync it
            // automatically. Without write() the native memory would still hold zeros.
            it.write()
          }
        val ok =
          Kernel32Ext.INSTANCE.SetProcessInformation(
            Kernel32.INSTANCE.GetCurrentProcess(),
            PROCESS_POWER_THROTTLING,
            state.pointer,
            state.size(),
          )
        if (!ok) {
          // error() throws, so a failed call reaches the warning log through onFailure instead of
          // the debug log.
          error("SetProcessInformation failed: error ${Native.getLastError()}")
        }
        UiLog.d(
          if (highQos) "WindowsPowerThrottling: tunnel up, HighQoS"
          else "WindowsPowerThrottling: tunnel down, system-managed"
        )
      }
      .onFailure { UiLog.w("WindowsPowerThrottling: ${it.message}") }
  }

  /**
   * Field order must match the native layout of three consecutive 32-bit values.
   */
  @Structure.FieldOrder("Version", "ControlMask", "StateMask")
  class PowerThrottlingState : Structure() {
    @JvmField var Version: Int = 0
    @JvmField var ControlMask: Int = 0
    @JvmField var StateMask: Int = 0
  }

  private interface Kernel32Ext : StdCallLibrary {
    fun SetProcessInformation(
      process: WinNT.HANDLE,
      informationClass: Int,
      information: Pointer,
      size: Int,
    ): Boolean

    companion object {
      val INSTANCE: Kernel32Ext by lazy {
        Native.load("kernel32", Kernel32Ext::class.java)
      }
    }
  }

  private const val PROCESS_POWER_THROTTLING = 4
  private const val PROCESS_POWER_THROTTLING_CURRENT_VERSION = 1
  private const val PROCESS_POWER_THROTTLING_EXECUTION_SPEED = 0x1
}
