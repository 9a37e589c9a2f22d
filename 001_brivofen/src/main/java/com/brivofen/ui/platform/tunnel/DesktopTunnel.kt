package com.brivofen.ui.platform.tunnel

import com.sun.jna.Library
import com.sun.jna.Native
import com.brivofen.core.error.SystemProxyReason
import com.brivofen.ui.platform.DesktopPackaging
import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopAppPaths
import com.brivofen.util.DesktopLogFile
import com.brivofen.util.DesktopOs
import com.brivofen.vpn.XrayGeoAssets
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.URL
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * The desktop tunnel: the xray process with `geoip.dat`/`geosite.dat` beside it, the system proxy
 * that steers this machine's traffic into it, and recovery of leftovers from a crashed run.
 */
class DesktopTunnel private constructor(
    private val xray: XrayProcess,
    private val systemProxy: SystemProxy,
    private val assetDir: File,
    /** Creates a separate xray process for ping measurements, independent of the traffic-bearing one. */
    private val newPing: () -> XrayProcess,
) {
    /** Invoked when the system proxy reports that the traffic steering was lost. */
    @Volatile
    var onSteeringLost: (() -> Unit)? = null
        set(value) {
            field = value
        }

    init {
        // The lambda reads onSteeringLost each time it fires, so a handler assigned later still
        // receives the callback.
        systemProxy.setOnSteeringLost { onSteeringLost?.invoke() }
    }

    private val abortEpoch = AtomicInteger()
    private val steerLock = Any()
    private var shuttingDown = false

    val geoAssets: XrayGeoAssets
        get() {
            // True only when every file in GEO_FILES exists as a regular file.
            val present = GEO_FILES.all { File(assetDir, it).isFile }
            return XrayGeoAssets(assetDir.absolutePath, present)
        }

    val isRunning: Boolean get() = xray.isRunning

    var onUnexpectedExit: ((code: Int, tail: String) -> Unit)?
        get() = xray.onUnexpectedExit
        set(value) { xray.onUnexpectedExit = value }

    /** The abort epoch a connect cycle runs under; latch this and pass it to [start]. */
    val startToken: Int get() = abortEpoch.get()

    /**
     * Starts the core with [configJson] minus its `tun` inbound, then checks that traffic flows
     * through the loopback HTTP inbound on [HTTP_INBOUND_PORT] within [deadlineNanos]. Throws on any
     * failure after stopping the core.
     */
    fun start(configJson: String, deadlineNanos: Long, token: Int = startToken) {
        // The abort check compares the current epoch with the latched token, so any abortStart
        // after the token was read cancels this start, even one issued before start was entered.
        xray.start(withoutTunInbound(configJson), deadlineNanos) { abortEpoch.get() != token }
        probe(deadlineNanos, token)?.let {
            xray.stop()
            throw it
        }
        // Set only after the probe succeeds; a failed probe throws above and leaves it untouched.
        active = true
    }

    /**
     * Cancels the running start attempt: bumps the abort epoch and aborts the core's startup wait
     * so the blocked connect returns now.
     */
    fun abortStart() {
        abortEpoch.incrementAndGet()
        xray.abort()
        // A probe in flight is disconnected on a daemon thread so it stops blocking the attempt.
        val connection = probeConnection ?: return
        Thread({ runCatching { connection.disconnect() } }, "probe-abort")
            .apply { isDaemon = true }
            .start()
    }

    /** Checks whether system traffic can be steered into the tunnel; null when nothing stands in the way. */
    fun preflightSystemTraffic(): SystemProxyReason? = systemProxy.preflight()

    /**
     * Steers system traffic into the tunnel and reports whether that succeeded. Refused once
     * [shutdown] has begun.
     */
    fun routeSystemTraffic(): Boolean = synchronized(steerLock) {
        // Holding steerLock keeps the shuttingDown check and enable atomic with respect to
        // shutdown.
        if (shuttingDown) return@synchronized false
        val ok = systemProxy.enable()
        // The recorded state comes from the proxy itself, not from ok, so a partial enable is
        // still reflected.
        systemProxyInstalled = systemProxy.isInstalled()
        ok
    }

    /** The reason behind a failed [routeSystemTraffic], for the message that replaces the generic one. */
    fun lastSteerRefusal(): SystemProxyReason = systemProxy.lastRefusal ?: SystemProxyReason.INTERNAL

    /** A fresh, idle xray for ping measurements — never the traffic-bearing process. */
    fun newPingProcess(): XrayProcess = newPing()

    fun stop() {
        // Cleared first, so status readers stop reporting the tunnel as up before teardown begins.
        active = false
        // The proxy is restored before the core goes away, so it never points at a dead port.
        systemProxy.restore()
        systemProxyInstalled = systemProxy.isInstalled()
        xray.stop()
    }

    /**
     * Process exit: aborts any start in progress, blocks further steering, then [stop]s. The
     * system proxy's exit hook and the log flush run even when [stop] throws; the throw itself
     * still propagates.
     */
    fun shutdown() {
        // Aborting first lets a start blocked in its startup wait or probe return, instead of
        // racing the stop below.
        abortStart()
        // The flag is set under steerLock before stop. A concurrent routeSystemTraffic therefore
        // either finishes enabling before the restore in stop, or is refused.
        synchronized(steerLock) { shuttingDown = true }
        try {
            stop()
        } finally {
            // Wrapped so that a failing exit hook cannot skip the log flush.
            runCatching { systemProxy.onProcessExit() }
            DesktopLogFile.flushForExit()
        }
    }

    /**
     * Sends requests through the freshly started core, rotating through [PROBE_URLS], until one
     * answers with a 2xx, the core stops, the attempt is aborted, the core's output shows
     * [INTERCEPTION_SIGNATURE], or the probe budget ([PROBE_BUDGET_MS]) or the caller's deadline
     * runs out. Returns the failure to throw, or null on success.
     */
    private fun probe(deadlineNanos: Long, token: Int): IOException? {
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress(LOOPBACK, HTTP_INBOUND_PORT))
        val probeBudget = CoreDeadline.after(PROBE_BUDGET_MS)
        // Starts non-null so the loop runs at least once, and it still describes the failure if no
        // request is ever sent.
        var lastFailure: String? = "no probe endpoint answered"
        var intercepted = false
        var truncated = false
        var timeoutMillis = 0L
        val interrupted = { !xray.isRunning || abortEpoch.get() != token }
        var attempt = 0
        while (lastFailure != null && !intercepted && !interrupted()) {
            // The first endpoint always gets its chance; later ones need both the probe budget
            // and the caller's deadline. Only running out of the caller's deadline counts as truncated.
            if (attempt > 0 && CoreDeadline.remainingMillis(probeBudget) <= 0L) {
                // Running out of the probe budget also clears a truncation mark set by an earlier
                // shortened timeout, so the failure is reported as a plain one.
                truncated = false
                break
            }
            if (attempt > 0 && CoreDeadline.remainingMillis(deadlineNanos) <= 0L) {
                truncated = true
                break
            }
            // An endpoint's timeout never reaches past the caller's deadline.
            timeoutMillis = CoreDeadline.boundedWait(PROBE_TIMEOUT_MS, deadlineNanos)
            // A timeout cut below PROBE_TIMEOUT_MS by the caller's deadline marks the result as
            // truncated, even if this endpoint then answers with a non-2xx.
            if (timeoutMillis < PROBE_TIMEOUT_MS) truncated = true
            // Endpoints rotate by attempt count. For example, the fifth attempt (attempt 4) goes
            // back to the first URL.
            lastFailure = probeOnce(PROBE_URLS[attempt++ % PROBE_URLS.size], proxy, timeoutMillis.toInt(), token)
            // The core output is only scanned after a failure. A match ends the loop at once,
            // because more endpoints would not help.
            intercepted = lastFailure != null && xray.outputMatches(INTERCEPTION_SIGNATURE)
        }
        return probeVerdict(
            aborted = abortEpoch.get() != token,
            coreRunning = xray.isRunning,
            lastFailure = lastFailure,
            intercepted = intercepted || xray.outputMatches(INTERCEPTION_SIGNATURE),
            truncated = truncated,
        )
    }

    @Volatile
    private var probeConnection: HttpURLConnection? = null

    private fun probeOnce(endpoint: String, proxy: Proxy, timeoutMillis: Int, token: Int): String? = runCatching {
        val connection = URL(endpoint).openConnection(proxy) as HttpURLConnection
        connection.connectTimeout = timeoutMillis
        connection.readTimeout = timeoutMillis
        // Redirects are not followed: a 3xx counts as a failed probe.
        connection.instanceFollowRedirects = false
        connection.useCaches = false
        probeConnection = connection
        try {
            // An abort that already happened skips the request altogether.
            if (abortEpoch.get() != token) return@runCatching "$endpoint → aborted"
            val code = connection.responseCode
            if (code in HTTP_OK_RANGE) null
            else "$endpoint → HTTP $code"
        } finally {
            // Cleared before disconnecting, so abortStart never picks up a connection this thread
            // has already finished with.
            probeConnection = null
            runCatching { connection.disconnect() }
        }
    }.getOrElse { "$endpoint → ${it.javaClass.simpleName}: ${it.message}" }

    companion object {
        @Volatile
        internal var active = false
            private set

        @Volatile
        internal var systemProxyInstalled = false
            private set

        private val PROBE_URLS = listOf(
            "http://cp.cloudflare.com/generate_204",
            "https://www.gstatic.com/generate_204",
            "http://connectivitycheck.gstatic.com/generate_204",
            "https://detectportal.firefox.com/success.txt",
        )

        /** Timeout of a single probe request. */
        private const val PROBE_TIMEOUT_MS = 6_000L

        /** Core output that marks a REALITY handshake which did not come back from the node. */
        private val INTERCEPTION_SIGNATURE =
            Regex("REALITY: received real certificate|REALITY: processed invalid connection")

        /** Total time the probe may spend rotating through endpoints. */
        private const val PROBE_BUDGET_MS = 14_000L

        private val HTTP_OK_RANGE = 200..299

        /** Classifies how the probe ended; the order of the checks decides which failure is reported. */
        private fun probeVerdict(
            aborted: Boolean,
            coreRunning: Boolean,
            lastFailure: String?,
            intercepted: Boolean,
            truncated: Boolean,
        ): IOException? = when {
            aborted -> CoreStartAbortedException("the traffic check was aborted")
            !coreRunning -> CoreExitedException()
            lastFailure == null -> null
            intercepted ->
                TunnelProbeException("no traffic through the tunnel — the REALITY handshake did not come back from the node (TLS interception or a wrong system clock suspected) ($lastFailure)", blackhole = true)
            truncated -> TunnelProbeException("no traffic through the tunnel before the connect deadline ($lastFailure)", blackhole = false, truncated = true)
            else -> TunnelProbeException("no traffic through the tunnel ($lastFailure)", blackhole = false)
        }

        const val LOOPBACK = "127.0.0.1"
        const val HTTP_INBOUND_PORT = 10809

        private const val SYSTEM_PROXY_BACKUP_FILE = "system-proxy-backup.json"
        const val STATE_DIR = "tunnel"

        /** Routing data files expected next to the core. */
        private val GEO_FILES = listOf("geoip.dat", "geosite.dat")

        /**
         * null on an unsupported OS, or when the core binary is missing or cannot be made runnable;
         * a system proxy left behind by a crashed run is still restored then.
         */
        fun createOrNull(): DesktopTunnel? {
            // An unsupported OS returns before any proxy recovery, unlike a missing core.
            val binary = when (DesktopOs.current) {
                DesktopOs.WINDOWS -> XRAY_BINARY_WINDOWS
                DesktopOs.MAC -> XRAY_BINARY_UNIX
                DesktopOs.OTHER -> return null
            }

            val stateDir = DesktopAppPaths.subdir(STATE_DIR)
            val steering = if (DesktopOs.isWindows()) windowsSystemProxy(stateDir)
            else MacOsSystemProxy(File(stateDir, SYSTEM_PROXY_BACKUP_FILE), LOOPBACK, HTTP_INBOUND_PORT)
            val dir = coreDirectory(binary) ?: run {
                UiLog.w("DesktopTunnel: $binary not found in the app resources — the tunnel stays unavailable")
                return recoverWithoutCore(steering)
            }
            val core = runnableCore(File(dir, binary), stateDir) ?: return recoverWithoutCore(steering)
            // Paths of the core binaries this app owns, bundled and copied.
            val ownedCorePaths = setOfNotNull(
                canonicalOrNull(File(dir, binary)),
                canonicalOrNull(core),
            )

            val tunnel = DesktopTunnel(
                xray = XrayProcess(core, dir, File(stateDir, "xray.pid"), ownedCorePaths),
                systemProxy = steering,
                assetDir = dir,
                // The ping core keeps its own pid file.
                newPing = {
                    XrayProcess(core, dir, File(stateDir, "xray-ping.pid"), ownedCorePaths, false, "XrayProcess(ping)")
                },
            )
            // Cores left running by a crashed run are killed through their pid files, for both the
            // traffic and the ping process, before the proxy is recovered.
            tunnel.xray.killStale()
            tunnel.newPing().killStale()
            tunnel.systemProxy.recoverAfterCrash()
            systemProxyInstalled = tunnel.systemProxy.isInstalled()
            // The hook restores the proxy and stops the core on JVM exit. It runs shutdown, which
            // is also reachable directly, so both paths share the steerLock refusal.
            Runtime.getRuntime().addShutdownHook(
                Thread({ tunnel.shutdown() }, "tunnel-shutdown"),
            )
            UiLog.d("DesktopTunnel: ready (core $core)")
            return tunnel
        }

        /**
         * Without a core there is no tunnel, but a system proxy left behind by a crashed run is still
         * restored; a failed recovery is only logged.
         */
        private fun recoverWithoutCore(steering: SystemProxy): DesktopTunnel? {
            runCatching { steering.recoverAfterCrash() }.exceptionOrNull()
                ?.let { UiLog.w("DesktopTunnel: system-proxy recovery failed: ${it.message}") }
            systemProxyInstalled = steering.isInstalled()
            return null
        }

        internal fun windowsSystemProxy(stateDir: File): WindowsSystemProxy =
            WindowsSystemProxy(File(stateDir, SYSTEM_PROXY_BACKUP_FILE), "$LOOPBACK:$HTTP_INBOUND_PORT")

        /**
         * A directory named by [XRAY_DIR_PROPERTY] takes precedence over the bundled resources; the
         * first one that holds [binary] wins.
         */
        private fun coreDirectory(binary: String): File? {
            val override = System.getProperty(XRAY_DIR_PROPERTY)?.let(::File)
            // The override counts only if it actually holds the binary; otherwise the bundled
            // resources are tried.
            return listOfNotNull(override, DesktopPackaging.resourcesDir).firstOrNull { File(it, binary).isFile }
        }

        /**
         * On macOS the bundled core may carry the quarantine attribute or lack the exec bit on a
         * read-only image. If it cannot be run in place, it is copied into [stateDir]/bin (refreshed
         * when the sizes differ), unquarantined and made executable.
         */
        private fun runnableCore(staged: File, stateDir: File): File? {
            if (!DesktopOs.isMac()) return staged

            clearQuarantine(staged)
            // canExecute is checked again because setExecutable returning true alone does not
            // prove the file can run.
            if ((staged.canExecute() || staged.setExecutable(true, false)) && staged.canExecute()) {
                return staged
            }

            val bin = File(stateDir, "bin").apply { mkdirs() }
            val local = File(bin, staged.name)
            // File size is the only staleness test. A missing copy has length 0 and is always
            // copied, but a same-size copy with different content is kept.
            if (local.length() != staged.length()) {
                runCatching { staged.copyTo(local, overwrite = true) }
                    .onFailure {
                        UiLog.w("DesktopTunnel: could not copy the core out of a read-only image: ${it.message}")
                        return null
                    }
            }
            clearQuarantine(local)
            // The copy is made executable for its owner only, whereas the in-place attempt above
            // grants it to everyone.
            local.setExecutable(true, true)
            val done = if (!local.canExecute()) {
                UiLog.w("DesktopTunnel: the core is not executable — the tunnel stays unavailable")
                null
            } else {
                local
            }
            return done
        }

        /** Best-effort removal of the quarantine attribute; failures are ignored. */
        private fun clearQuarantine(file: File) {
            // runCatching also absorbs a failure to load libc, since the lazy load happens inside
            // this call.
            runCatching { LibC.INSTANCE.removexattr(file.absolutePath, QUARANTINE_XATTR, 0) }
        }

        /** Binding to the system libc for `removexattr`. */
        private interface LibC : Library {
            fun removexattr(path: String, name: String, options: Int): Int

            companion object {
                /**
                 * Loaded lazily, so libc is bound only when a quarantine removal is first
                 * attempted, which happens only on macOS.
                 */
                val INSTANCE: LibC by lazy { Native.load("c", LibC::class.java) }
            }
        }

        private const val QUARANTINE_XATTR = "com.apple.quarantine"

        private fun canonicalOrNull(file: File): String? = runCatching { file.canonicalPath }.getOrNull()

        /**
         * Removes `tun` inbounds from an xray config. Returns [configJson] unchanged when it is not a
         * JSON object with an `inbounds` array.
         */
        internal fun withoutTunInbound(configJson: String): String {
            // Unparsable input or a non-object root leaves root null, so the config is returned as
            // given.
            val root = runCatching { Json.parseToJsonElement(configJson) }.getOrNull() as? JsonObject
            val inbounds = root?.get("inbounds") as? JsonArray
            if (root != null && inbounds != null) {
                // Inbounds that are not objects or carry no protocol are kept.
                val kept = inbounds.filterNot { inbound ->
                    ((inbound as? JsonObject)?.get("protocol") as? JsonPrimitive)?.content == "tun"
                }
                // All other top-level keys are preserved, but the result is re-serialized, so
                // formatting and whitespace change.
                val map = root.toMutableMap().apply { put("inbounds", JsonArray(kept)) }
                return JsonObject(map).toString()
            }
            return configJson
        }

        private const val XRAY_BINARY_WINDOWS = "xray.exe"
        private const val XRAY_BINARY_UNIX = "xray"

        /** System property naming a directory that holds the core binary. */
        private const val XRAY_DIR_PROPERTY = "vaultvpn.xray.dir"
    }
}
