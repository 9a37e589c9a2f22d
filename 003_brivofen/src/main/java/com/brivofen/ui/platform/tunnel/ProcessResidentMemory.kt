/*
 * Reads another process's resident memory size in bytes through native calls: the task-info
 * resident size from libproc on macOS, and the working-set size from the process memory counters
 * on Windows. Other platforms and every failure path give null.
 */
package com.brivofen.ui.platform.tunnel

import com.sun.jna.Library
import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.WinNT
import com.brivofen.util.DesktopOs

internal object ProcessResidentMemory {

  /**
   * Any Throwable from the native path, including a library that fails to load, is caught and
   * becomes null, so callers only ever see a byte count or null.
   */
  fun bytes(pid: Long): Long? = runCatching {
    when (DesktopOs.current) {
      DesktopOs.MAC -> macResident(pid.toInt())
      DesktopOs.WINDOWS -> windowsResident(pid.toInt())
      DesktopOs.OTHER -> null
    }
  }.getOrNull()

  private fun macResident(pid: Int): Long? {
    val info = Memory(PROC_TASKINFO_SIZE.toLong())
    val written = LibProc.INSTANCE.proc_pidinfo(pid, PROC_PIDTASKINFO, 0L, info, PROC_TASKINFO_SIZE)
    // Anything but a full-size write, including an error return, yields null instead of a read
    // from a partly filled buffer.
    return if (written == PROC_TASKINFO_SIZE) info.getLong(PTI_RESIDENT_SIZE_OFFSET) else null
  }

  private fun windowsResident(pid: Int): Long? {
    val handle = Kernel32.INSTANCE.OpenProcess(PROCESS_QUERY_LIMITED_INFORMATION, false, pid)
      ?: return null
    try {
      val counters = Memory(PROCESS_MEMORY_COUNTERS_SIZE.toLong())
      // The Windows call expects the structure size in its leading field as well as in the size
      // argument.
      counters.setInt(0L, PROCESS_MEMORY_COUNTERS_SIZE)
      return if (PsApi.INSTANCE.K32GetProcessMemoryInfo(
          handle,
          counters,
          PROCESS_MEMORY_COUNTERS_SIZE,
        )
      ) {
        counters.getLong(WORKING_SET_SIZE_OFFSET)
      } else {
        null
      }
    } finally {
      // The handle is closed in finally, so it is released whether the query succeeds, returns
      // false or throws.
      Kernel32.INSTANCE.CloseHandle(handle)
    }
  }

  private interface LibProc : Library {
    fun proc_pidinfo(pid: Int, flavor: Int, arg: Long, buffer: Pointer, bufferSize: Int): Int

    companion object {
      /**
       * Loaded lazily, so the C library is bound only when the macOS branch first runs.
       */
      val INSTANCE: LibProc by lazy { Native.load("c", LibProc::class.java) }
    }
  }

  private interface PsApi : Library {
    fun K32GetProcessMemoryInfo(
      process: WinNT.HANDLE,
      counters: Pointer,
      size: Int,
    ): Boolean

    companion object {
      /**
       * Binds the K32-prefixed export from kernel32 itself, and only on first use from the Windows
       * branch.
       */
      val INSTANCE: PsApi by lazy { Native.load("kernel32", PsApi::class.java) }
    }
  }

  private const val PROC_PIDTASKINFO = 4
  private const val PROC_TASKINFO_SIZE = 96
  // Offset of pti_resident_size in proc_taskinfo.
  private const val PTI_RESIDENT_SIZE_OFFSET = 8L
  private const val PROCESS_QUERY_LIMITED_INFORMATION = 0x1000
  private const val PROCESS_MEMORY_COUNTERS_SIZE = 72

  // Offset of WorkingSetSize within PROCESS_MEMORY_COUNTERS.
  private const val WORKING_SET_SIZE_OFFSET = 16L
}
