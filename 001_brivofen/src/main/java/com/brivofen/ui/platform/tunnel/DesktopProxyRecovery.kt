package com.brivofen.ui.platform.tunnel

import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopAppPaths
import com.brivofen.util.DesktopOs
import java.nio.channels.FileChannel
import java.nio.file.StandardOpenOption

/**
 * Handles `--restore-system-proxy`: restores the Windows system proxy after an unclean exit.
 */
public object DesktopProxyRecovery {

    public const val RESTORE_ARG: String = "--restore-system-proxy"

    /**
     * The `main()` handler. Returns true when [RESTORE_ARG] is present, after attempting the recovery;
     * a failure of the recovery is logged and swallowed.
     */
    public fun handleCommandLine(args: Array<String>): Boolean {
        // The argument must match exactly. A form such as "--restore-system-proxy=1" is not
        // recognised.
        if (args.none { it == RESTORE_ARG }) return false
        runCatching { recover() }.onFailure { UiLog.w("DesktopProxyRecovery: the recovery failed: ${it.message}") }
        return true
    }

    private fun recover() {
        when (DesktopOs.current) {
            DesktopOs.WINDOWS -> {
                // A running instance owns the system proxy, so it is left alone.
                if (anotherInstanceIsRunning()) {
                    UiLog.d("DesktopProxyRecovery: Harborline is running — leaving the system proxy to it")
                } else {
                    // Reached only when the probe found no holder or could not probe the lock.
                    DesktopTunnel.windowsSystemProxy(DesktopAppPaths.subdir("tunnel")).recoverAfterCrash()
                }
            }
            DesktopOs.MAC, DesktopOs.OTHER ->
                UiLog.d("DesktopProxyRecovery: --restore-system-proxy is Windows-only — nothing to do on this host")
        }
    }

    /**
     * Probes the instance lock without blocking on it: true when another process holds it.
     *
     * The probe lock is released at once and the `FileChannel` is closed on the way out.
     */
    private fun anotherInstanceIsRunning(): Boolean =
        runCatching {
            // CREATE lets the probe run before any instance has made the lock file. WRITE is
            // needed because tryLock takes an exclusive lock, which requires a writable channel.
            FileChannel.open(
                DesktopAppPaths.instanceLockFile.toPath(),
                StandardOpenOption.CREATE,
                StandardOpenOption.WRITE,
            ).use { channel ->
                val probe = channel.tryLock()
                // Released at once so this process does not hold the lock and block an instance
                // that is starting.
                probe?.release()
                // Null means another process holds an overlapping lock. A lock already held inside
                // this JVM throws instead, and that ends up as false.
                probe == null
            }
        }.onFailure {
            // A lock that cannot be probed counts as no other instance, so the recovery still runs.
            UiLog.w("DesktopProxyRecovery: could not probe the instance lock (${it.message}) — recovering anyway")
        }.getOrDefault(false)
}
