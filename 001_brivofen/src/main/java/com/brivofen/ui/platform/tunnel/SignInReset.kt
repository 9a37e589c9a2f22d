/*
 * Schedules a command to run once at the current user's next sign-in through the per-user RunOnce
 * registry key, and removes it again. Every registry failure is caught and logged; arm reports
 * success, disarm returns nothing.
 */
package com.brivofen.ui.platform.tunnel

import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.WinReg
import com.brivofen.ui.util.UiLog

/**
 * Arms (and disarms) a one-shot per-user RunOnce entry. RunOnce needs no elevation
 * and deletes its own entry as it runs.
 */
internal object SignInReset {
    private const val RUN_ONCE_KEY = "Software\\Microsoft\\Windows\\CurrentVersion\\RunOnce"
    private const val RUN_ONCE_VALUE = "VaultVPNProxyReset"

    /** True when the per-user value is in place. */
    fun arm(command: String): Boolean =
        runCatching {
            // A missing key is created first, since the value write below needs the key to exist.
            if (!Advapi32Util.registryKeyExists(WinReg.HKEY_CURRENT_USER, RUN_ONCE_KEY)) {
                Advapi32Util.registryCreateKey(WinReg.HKEY_CURRENT_USER, RUN_ONCE_KEY)
            }
            // Overwrites any earlier command under the same value name, so arming again keeps a
            // single entry.
            Advapi32Util.registrySetStringValue(
                WinReg.HKEY_CURRENT_USER,
                RUN_ONCE_KEY,
                RUN_ONCE_VALUE,
                command,
            )
        }
            .onFailure { UiLog.w("WindowsSystemProxy: could not arm the sign-in reset: ${it.message}") }
            .isSuccess

    fun disarm() {
        runCatching {
            // Checked first so that a never-armed or already-run entry is a quiet no-op rather
            // than a logged failure.
            if (Advapi32Util.registryValueExists(
                    WinReg.HKEY_CURRENT_USER,
                    RUN_ONCE_KEY,
                    RUN_ONCE_VALUE,
                )
            ) {
                Advapi32Util.registryDeleteValue(WinReg.HKEY_CURRENT_USER, RUN_ONCE_KEY, RUN_ONCE_VALUE)
            }
        }.onFailure {
            UiLog.w("WindowsSystemProxy: could not remove the sign-in reset: ${it.message}")
        }
    }
}
