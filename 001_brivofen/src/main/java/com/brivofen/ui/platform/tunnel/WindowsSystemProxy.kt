package com.brivofen.ui.platform.tunnel

import com.sun.jna.Memory
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.brivofen.core.error.SystemProxyReason
import com.brivofen.data.storage.writeFileAtomically
import com.brivofen.ui.platform.DesktopPackaging
import com.brivofen.ui.util.UiLog
import java.io.File
import java.lang.ref.Reference
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Points the Windows system proxy at the local listener through WinINet's per-connection
 * options (`InternetSetOption`).
 *
 * The previous settings are snapshotted to [backupFile] before the first change and applied
 * again by [restore], unless the proxy was changed during the session. A backup left behind by
 * a crash is restored by [recoverAfterCrash].
 */
internal class WindowsSystemProxy(
    private val backupFile: File,
    private val proxyServer: String,
    /**
     * The launcher executable to put in the sign-in restore command, or null when the launcher
     * path is unavailable.
     */
    appPath: File? = DesktopPackaging.appPath,
) : SystemProxy {

    /**
     * The command that restores the proxy at the next sign-in, built by [packagedResetCommandFor];
     * null when there is no launcher or its command is too long, in which case the legacy reset
     * is used.
     */
    private val packagedResetCommand: String? = appPath?.let { packagedResetCommandFor(it) }

    /** True once the packaged sign-in reset has been armed in this process. */
    @Volatile
    private var packagedResetArmed = false

    @Volatile
    override var lastRefusal: SystemProxyReason? = null
        private set

    @Volatile
    override var onSteeringLost: (() -> Unit)? = null

    /**
     * Unknown keys are ignored, and missing fields take the Snapshot defaults. A backup without
     * flagsOption decodes under the UI option.
     */
    private val json = Json { ignoreUnknownKeys = true }

    override fun preflight(): SystemProxyReason? = null

    /**
     * A backup is present exactly while the proxy is steered and not yet restored.
     */
    override fun isInstalled(): Boolean = backupFile.isFile

    override fun enable(keepOnFailure: Boolean): Boolean {
        val result = runCatching {
            // Snapshot only once: the first enable captures the pre-VPN state, and any later one
            // keeps that backup.
            if (!backupFile.isFile) {
                // Failing here aborts enable before any setting changes. No backup is written, so
                // the next enable retries the snapshot.
                val current = query() ?: error("could not read the current proxy settings")
                writeFileAtomically(backupFile, json.encodeToString(Snapshot.serializer(), current))
                // Without a launcher command, the legacy reset is armed only when no manual proxy
                // was set before, so a user's own proxy is not switched off at the next sign-in.
                if (packagedResetCommand == null) {
                    if (current.flags and PROXY_TYPE_PROXY == 0) {
                        SignInReset.arm(LEGACY_RESET_COMMAND)
                    } else {
                        SignInReset.disarm()
                    }
                }
            }
            apply(
                Snapshot(
                    flags = PROXY_TYPE_PROXY or PROXY_TYPE_DIRECT,
                    server = proxyServer,
                    bypass = BYPASS_LIST,
                    // Apply under the same flags option the backup was read with.
                    flagsOption = readBackup()?.flagsOption ?: INTERNET_PER_CONN_FLAGS_UI,
                ),
            )
        }.onFailure { cause ->
            lastRefusal = SystemProxyReason.INTERNAL
            UiLog.w("WindowsSystemProxy: enable failed: ${cause.message}")
        }
        result.onSuccess {
            // A success clears any refusal left by an earlier failed enable.
            lastRefusal = null
            armPackagedResetOnce()
        }
        return result.isSuccess
    }

    override fun restore() {
        val previous = readBackup()
        // An unreadable or undecodable backup can't be restored, so it is dropped.
        if (previous == null) {
            backupFile.delete()
            return
        }
        runCatching {
            val current = query()
            // Leave the user's settings alone if they were changed during the session.
            val unchanged = current == null ||
                ((current.flags and PROXY_TYPE_PROXY) != 0 &&
                    current.server == proxyServer)
            if (unchanged) {
                apply(previous)
                UiLog.d("WindowsSystemProxy: previous proxy settings restored")
            } else {
                UiLog.w("WindowsSystemProxy: proxy was changed while connected — leaving the user's setting alone")
            }
        }.onFailure { cause ->
            UiLog.w("WindowsSystemProxy: restore failed: ${cause.message}")
        }
        // The backup is deleted even when the restore failed or was skipped. The next enable then
        // takes a fresh snapshot.
        backupFile.delete()
        // The legacy reset is only needed while the proxy is steered.
        if (packagedResetCommand == null) {
            SignInReset.disarm()
        }
    }

    override fun recoverAfterCrash() {
        // Only restore when a backup is present; without one there is no snapshot to apply.
        if (backupFile.isFile) {
            UiLog.w("WindowsSystemProxy: the previous session left the system proxy on — restoring it")
            restore()
        }
        // This is checked again after restore. If deleting the backup failed, the sign-in reset
        // stays armed.
        if (!backupFile.isFile) {
            SignInReset.disarm()
            packagedResetArmed = false
        }
    }

    override fun onProcessExit() {
        // A steered proxy keeps its sign-in reset across exit; only a restored one disarms it.
        if (packagedResetCommand != null && !backupFile.isFile) {
            SignInReset.disarm()
            // Clearing the flag lets a later enable in this process arm it again.
            packagedResetArmed = false
        }
    }

    /** Arms the packaged sign-in reset at most once per process. */
    private fun armPackagedResetOnce() {
        val command = packagedResetCommand ?: return
        if (!packagedResetArmed) {
            // A failed arm leaves the flag false, so the next successful enable tries again.
            packagedResetArmed = SignInReset.arm(command)
        }
    }

    private fun readBackup(): Snapshot? = runCatching {
        json.decodeFromString(Snapshot.serializer(), backupFile.readText())
    }.getOrNull()

    /** Reads the current settings, falling back to the plain flags option if the UI one fails. */
    private fun query(): Snapshot? =
        queryWith(INTERNET_PER_CONN_FLAGS_UI)
            ?: queryWith(INTERNET_PER_CONN_FLAGS)

    private fun queryWith(flagsOption: Int): Snapshot? {
        val list = OptionList(flagsOption)
        val ok = WinInet.INSTANCE.InternetQueryOptionW(
            null,
            INTERNET_OPTION_PER_CONNECTION_OPTION,
            list.list,
            IntByReference(list.listSize),
        )
        // A failed query returns null, so query can fall back to the plain flags option.
        return if (ok) {
            Snapshot(
                flags = list.options.getInt(list.valueOffset(SLOT_FLAGS)),
                server = list.takeString(SLOT_SERVER),
                bypass = list.takeString(SLOT_BYPASS),
                autoConfigUrl = list.takeString(SLOT_AUTOCONFIG_URL),
                flagsOption = flagsOption,
            )
        } else {
            null
        }
    }

    private fun apply(snapshot: Snapshot) {
        val keepAlive = mutableListOf<Memory>()

        /** Allocates a wide string and keeps it reachable for the duration of the call. */
        fun wide(value: String?): Pointer? = value?.let { text ->
            Memory((text.length + 1L) * Native.WCHAR_SIZE).also {
                it.setWideString(0, text)
                keepAlive.add(it)
            }
        }

        val list = OptionList(snapshot.flagsOption)
        list.options.setInt(list.valueOffset(SLOT_FLAGS), snapshot.flags)
        list.options.setPointer(
            list.valueOffset(SLOT_SERVER),
            wide(snapshot.server),
        )
        list.options.setPointer(
            list.valueOffset(SLOT_BYPASS),
            wide(snapshot.bypass),
        )
        list.options.setPointer(
            list.valueOffset(SLOT_AUTOCONFIG_URL),
            wide(snapshot.autoConfigUrl),
        )
        val wininet = WinInet.INSTANCE
        val applied = wininet.InternetSetOptionW(
            null,
            INTERNET_OPTION_PER_CONNECTION_OPTION,
            list.list,
            list.listSize,
        )
        // Native calls don't keep their Memory arguments alive, so the option list and the string
        // buffers are pinned until WinINet returns. Otherwise the GC could free them while they
        // are still being read.
        Reference.reachabilityFence(list)
        Reference.reachabilityFence(keepAlive)
        if (!applied) error("InternetSetOption failed (error ${Native.getLastError()})")
        // Tell WinINet that the settings changed and have them reloaded.
        wininet.InternetSetOptionW(null, INTERNET_OPTION_SETTINGS_CHANGED, null, 0)
        wininet.InternetSetOptionW(null, INTERNET_OPTION_REFRESH, null, 0)
    }

    /**
     * The per-connection settings read or applied: the flags, the server, bypass and
     * auto-config URL strings, and which WinINet flags option ([flagsOption]) they were read
     * under.
     */
    @Serializable
    private data class Snapshot(
        val flags: Int,
        val server: String? = null,
        val bypass: String? = null,
        val autoConfigUrl: String? = null,
        val flagsOption: Int = INTERNET_PER_CONN_FLAGS_UI,
    )

    private interface WinInet : StdCallLibrary {
        fun InternetSetOptionW(hInternet: Pointer?, option: Int, buffer: Pointer?, length: Int): Boolean
        fun InternetQueryOptionW(hInternet: Pointer?, option: Int, buffer: Pointer?, length: IntByReference): Boolean

        companion object {
            /**
             * wininet is loaded on first use, not when the class is created.
             */
            val INSTANCE: WinInet by lazy { Native.load("wininet", WinInet::class.java) }
        }
    }

    /**
     * Builds an INTERNET_PER_CONN_OPTION_LIST and its option array, laid out for the current
     * pointer size, so the element size and value offset are computed rather than assumed.
     */
    private class OptionList(flagsOption: Int) {
        private val is64Bit = Native.POINTER_SIZE == X64_POINTER_SIZE
        private val pointerSize = Native.POINTER_SIZE.toLong()
        /**
         * Each option is a DWORD id followed by a value union. On x64 the union aligns to 8, so
         * the value is at offset 8 in a 16-byte element. On x86 it is at offset 4 in a 12-byte
         * element.
         */
        private val optionSize = if (is64Bit) OPTION_SIZE_X64 else OPTION_SIZE_X86
        private val valueOffsetInOption = if (is64Bit) VALUE_OFFSET_X64 else VALUE_OFFSET_X86

        // flagsOption first, then the three string options, matching the SLOT_* indexes.
        private val ids = intArrayOf(
            flagsOption,
            INTERNET_PER_CONN_PROXY_SERVER,
            INTERNET_PER_CONN_PROXY_BYPASS,
            INTERNET_PER_CONN_AUTOCONFIG_URL,
        )

        val options: Memory = Memory(optionSize * ids.size).apply {
            // The buffer is zeroed so unused union bytes are 0. Any string slot WinINet leaves
            // unfilled reads back as null.
            clear()
            ids.forEachIndexed { slot, id -> setInt(optionSize * slot, id) }
        }

        // INTERNET_PER_CONN_OPTION_LIST: dwSize, pszConnection, dwOptionCount, dwOptionError,
        // then pOptions (aligned to pointer size) = 32 (x64) / 20 (x86).
        val listSize: Int = (pointerSize * LIST_POINTER_SLOTS + LIST_DWORD_PAIR_BYTES).toInt()

        val list: Memory = Memory(listSize.toLong()).apply {
            clear()
            setInt(0, listSize)
            setPointer(pointerSize, null) // pszConnection: null = default connection
            // dwOptionCount sits at offset 16 on x64, because pszConnection is padded to 8 bytes,
            // and at 8 on x86. dwOptionError follows it.
            setInt(pointerSize * 2, ids.size)
            // pOptions comes after the two DWORDs: offset 24 on x64, 16 on x86.
            setPointer(pointerSize * 2 + LIST_DWORD_PAIR_BYTES, options)
        }

        /**
         * On x64, slot 2 gives 16 * 2 + 8 = 40. On x86 it gives 12 * 2 + 4 = 28.
         */
        fun valueOffset(slot: Int): Long = optionSize * slot + valueOffsetInOption

        /** The string option's value, copying the wide string and releasing WinINet's allocation. */
        fun takeString(slot: Int): String? {
            val pointer = options.getPointer(valueOffset(slot)) ?: return null
            return try {
                pointer.getWideString(0)
            } finally {
                // This runs in finally, so the buffer is freed even if decoding fails. The pointer
                // is freed here, so each slot must be taken at most once per query.
                Kernel32.INSTANCE.GlobalFree(pointer)
            }
        }
    }

    private companion object {
        // INTERNET_PER_CONN_OPTION values (wininet.h).
        const val INTERNET_PER_CONN_FLAGS = 1
        const val INTERNET_PER_CONN_PROXY_SERVER = 2
        const val INTERNET_PER_CONN_PROXY_BYPASS = 3
        const val INTERNET_PER_CONN_AUTOCONFIG_URL = 4
        /** Positions of the options in an [OptionList]. */
        const val SLOT_FLAGS = 0
        const val SLOT_SERVER = 1
        const val SLOT_BYPASS = 2
        const val SLOT_AUTOCONFIG_URL = 3
        /** The UI variant of the flags option, tried before [INTERNET_PER_CONN_FLAGS]. */
        const val INTERNET_PER_CONN_FLAGS_UI = 10

        // Proxy type bits.
        const val PROXY_TYPE_DIRECT = 0x00000001
        const val PROXY_TYPE_PROXY = 0x00000002

        // InternetSetOption control options.
        const val INTERNET_OPTION_REFRESH = 37
        const val INTERNET_OPTION_SETTINGS_CHANGED = 39
        const val INTERNET_OPTION_PER_CONNECTION_OPTION = 75

        // Fixed layout constants (see OptionList).
        const val X64_POINTER_SIZE = 8
        const val OPTION_SIZE_X64 = 16L
        const val OPTION_SIZE_X86 = 12L
        const val VALUE_OFFSET_X64 = 8L
        const val VALUE_OFFSET_X86 = 4L
        const val LIST_POINTER_SLOTS = 3
        const val LIST_DWORD_PAIR_BYTES = 8L

        /**
         * The `RunOnce` command that restarts the launcher to restore the proxy, or null when it
         * would reach [RUN_ONCE_COMMAND_LIMIT].
         */
        fun packagedResetCommandFor(appPath: File): String? {
            val command = "\"${appPath.absolutePath}\" --restore-system-proxy"
            // The limit is exclusive: a 260-character command falls back to the legacy reset.
            if (command.length >= RUN_ONCE_COMMAND_LIMIT) {
                UiLog.w(
                    "WindowsSystemProxy: the launcher path is too long for RunOnce " +
                        "(${command.length} chars) — using the legacy sign-in reset",
                )
                return null
            }
            return command
        }

        /** Turns the system proxy off at the next sign-in when no launcher command is available. */
        const val LEGACY_RESET_COMMAND =
            "reg.exe add " +
                "\"HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings\" " +
                "/v ProxyEnable /t REG_DWORD /d 0 /f"

        /** Commands of this length or longer are not written to RunOnce. */
        const val RUN_ONCE_COMMAND_LIMIT = 260

        /** Local names and private IPv4 ranges that skip the proxy. */
        const val BYPASS_LIST =
            "localhost;127.*;10.*;172.16.*;172.17.*;172.18.*;172.19.*;172.20.*;172.21.*;172.22.*;172.23.*;172.24.*;172.25.*;172.26.*;172.27.*;172.28.*;172.29.*;172.30.*;172.31.*;192.168.*;<local>"
    }
}
