/*
 * Manages the desktop tunnel: a factory finds the bundled cores, makes them executable, reaps
 * stale processes and undoes a leftover system proxy before handing out one tunnel. A connect
 * passes through start, which launches the Xray core on a config with its tun inbound removed,
 * optionally launches the WebSocket core, then probes real HTTP traffic through the local inbound.
 * routeSystemTraffic, hold, stop and shutdown then move the system proxy and the cores between
 * their states. An epoch counter lets another thread cancel a start in progress. Two process-wide
 * flags publish whether the tunnel is live and whether the proxy is installed.
 */
package com.brivofen.ui.platform.tunnel

import com.sun.jna.Library
import com.sun.jna.Native
import com.brivofen.core.error.SystemProxyReason
import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.ui.platform.DesktopPackaging
import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopAppPaths
import com.brivofen.util.DesktopLogFile
import com.brivofen.util.DesktopOs
import com.brivofen.vpn.OpenFluxCoreSpec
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
 * Wires the bundled Xray core (see [XrayProcess]) to the OS system proxy (see
 * [SystemProxy]) so the rest of the app sees one simple lifecycle.
 *
 * Availability is decided once, at creation, by looking for the core binary in
 * the bundle ([DesktopPackaging] resources). A build that ships without it gets
 * `null` from [createOrNull].
 *
 * **Safety order matters.** On connect, [start] begins the core and then
 * [probe]s the local inbound end-to-end — only after real traffic is proven
 * does the caller route the system through the core. On disconnect, routing is
 * undone **first**, then the core is stopped. A proxy left on by a previous
 * session is recovered by [createOrNull] ([SystemProxy.recoverAfterCrash]).
 *
 * While the Kill Switch holds, [hold] stops the core but leaves the system
 * proxy in place.
 */
class DesktopTunnel private constructor(
    private val xray: XrayProcess,
    private val systemProxy: SystemProxy,
    /** The core directory — `geoip`/`geosite` are looked up here. */
    private val assetDir: File,
    /** Creates a separate core instance for pings. */
    private val newPing: () -> XrayProcess,
    /** The WebSocket core, or `null` when it was not bundled (see [webSocketCoreAvailable]). */
    private val openFlux: OpenFluxProcess?,
) {
    /**
     * True only when createOrNull found and could run the WebSocket core binary.
     */
    val webSocketCoreAvailable: Boolean get() = openFlux != null

    /** Called when the system proxy reports that its steering was lost. */
    @Volatile
    var onSteeringLost: (() -> Unit)? = null

    init {
        // The field is read each time the proxy fires, so a callback assigned after construction
        // is still reached.
        systemProxy.onSteeringLost = { onSteeringLost?.invoke() }
    }

    /** The geo asset directory and whether every geo file is present in it. */
    val geoAssets: XrayGeoAssets
        get() = XrayGeoAssets(
            assetDir.absolutePath,
            GEO_FILES.all { File(assetDir, it).isFile },
        )

    /**
     * Reflects only the Xray core, not the WebSocket core.
     */
    val isRunning: Boolean get() = xray.isRunning

    /** Forwarded to [XrayProcess.onUnexpectedExit]. */
    var onUnexpectedExit: ((Int, String) -> Unit)?
        get() = xray.onUnexpectedExit
        set(value) { xray.onUnexpectedExit = value }

    /** Bumped by [abortStart]; a start launched under an older value is aborted. */
    private val abortEpoch = AtomicInteger()

    /** The probe connection in flight, so [abortStart] can cut it. */
    @Volatile
    private var probeConnection: HttpURLConnection? = null

    /**
     * Held across the enable step and the shuttingDown flip, so a route call either finishes
     * before shutdown's restore runs or sees shuttingDown and applies nothing.
     */
    private val steerLock = Any()

    /** Guarded by [steerLock]. */
    private var shuttingDown = false

    /**
     * Set by hold and cleared by start and stop; shutdown reads it only to log that a held proxy
     * is being released.
     */
    @Volatile
    private var held = false

    /**
     * Set by a successful route and cleared only by stop, so hold keeps it; together with
     * systemProxyInstalled it answers canHold.
     */
    @Volatile
    private var steered = false

    /**
     * Starts the core with [configJson] and proves traffic through its local
     * inbound. On failure both cores are stopped and the failure is thrown.
     * [token] ties this start to [abortStart].
     */
    fun start(
        configJson: String,
        deadlineNanos: Long,
        token: Int = startToken,
        window: ProbeWindow = ProbeWindow.STANDARD,
    ) {
        // With the default token read at call time, an abort landing after the read makes
        // aborted() true at once; a caller that reads startToken before handing off the work
        // catches aborts that land even earlier.
        val epoch = token
        val aborted: () -> Boolean = { abortEpoch.get() != epoch }
        val (engineConfig, wsSpec) = OpenFluxCoreSpec.extract(configJson)
        // The tunnel counts as live only after the probe succeeds below; a failed or aborted start
        // leaves it false.
        active = false
        held = false
        // A config without a WebSocket core has no use for a running one.
        if (wsSpec == null) openFlux?.stop()
        // The try yields the probe's verdict (null on success), or the IOException thrown by
        // either core's start, so both failure kinds reach the same cleanup.
        val outcome: IOException? = try {
            xray.start(withoutTunInbound(engineConfig), deadlineNanos, aborted)
            if (wsSpec != null) startWebSocketCore(openFlux, wsSpec, deadlineNanos, aborted)
            probe(deadlineNanos, epoch, window)
        } catch (startFailure: IOException) {
            startFailure
        }
        // Both cores are stopped before rethrowing, so a failed start leaves no core running.
        if (outcome != null) {
            xray.stop()
            openFlux?.stop()
            throw outcome
        }
        active = true
    }

    /** The token a cancellable start must be launched under. */
    val startToken: Int get() = abortEpoch.get()

    /**
     * Cancels whatever start is in flight, from another thread: the epoch is
     * bumped, both cores are aborted and a pending probe connection is cut.
     * Safe with no start in flight.
     */
    fun abortStart() {
        // The epoch moves before the cores are told to abort, so every aborted() check and probe
        // loop test already sees the mismatch.
        abortEpoch.incrementAndGet()
        xray.abort()
        openFlux?.abort()
        // With no probe connection in flight, nothing more needs cutting.
        val pending = probeConnection ?: return
        // Disconnect off-thread so the caller never blocks on it.
        Thread({ runCatching { pending.disconnect() } }, "probe-abort")
            .apply { isDaemon = true }
            .start()
    }

    /** Checks whether the system proxy can be steered, or the reason it cannot. */
    fun preflightSystemTraffic(): SystemProxyReason? = systemProxy.preflight()

    /**
     * Routes the OS through the local inbound. Returns whether steering was
     * applied; nothing is applied once [shutdown] has begun.
     */
    fun routeSystemTraffic(keepOnFailure: Boolean = false): Boolean {
        synchronized(steerLock) {
            // Once shuttingDown is set, systemProxy.enable is never called.
            val engaged = !shuttingDown && systemProxy.enable(keepOnFailure)
            // The published flag takes the proxy's real state after the attempt, whether or not
            // enable reported success.
            systemProxyInstalled = systemProxy.isInstalled()
            if (engaged) steered = true
            return engaged
        }
    }

    /** Whether this tunnel steered the system and the proxy is still installed (see [hold]). */
    val canHold: Boolean get() = steered && systemProxyInstalled

    /**
     * Stops the cores but leaves the system proxy exactly as it was — used
     * while the Kill Switch holds.
     */
    fun hold() {
        // Unlike stop, steered and systemProxyInstalled stay as they are, so canHold keeps its
        // value while the proxy remains in place.
        active = false
        held = true
        xray.stop()
        openFlux?.stop()
    }

    /** The platform reason behind the latest refused steering operation. */
    val lastSteerRefusal: SystemProxyReason
        get() = systemProxy.lastRefusal ?: SystemProxyReason.INTERNAL

    /** A new, separate core instance for pings. */
    fun newPingProcess(): XrayProcess = newPing()

    /**
     * Route first, core second: a tunnel that dies with its proxy still set
     * leaves the browser pointed at a dead `127.0.0.1:10809`.
     */
    fun stop() {
        // All three flags are cleared before anything else, so readers stop treating the tunnel as
        // live or steered before its teardown completes.
        active = false
        held = false
        steered = false
        systemProxy.restore()
        // Re-read after restore, so the process-wide flag matches the OS even when restore left
        // the proxy on.
        systemProxyInstalled = systemProxy.isInstalled()
        xray.stop()
        openFlux?.stop()
    }

    /** Final detach path for app exit. */
    fun shutdown() {
        // Aborting first makes an in-flight start return promptly instead of racing the teardown.
        abortStart()
        // Taken under steerLock so it orders against routeSystemTraffic: no proxy can be enabled
        // after stop restores it.
        synchronized(steerLock) { shuttingDown = true }
        if (held) {
            UiLog.w("DesktopTunnel: quitting while the Kill Switch holds the system proxy — releasing it")
        }
        // The finally block runs the proxy's exit handling and flushes the log file even when stop
        // throws.
        try {
            stop()
        } finally {
            runCatching { systemProxy.onProcessExit() }
            DesktopLogFile.flushForExit()
        }
    }

    /**
     * Proves traffic through the local inbound by trying the probe endpoints in
     * turn until one answers, the core stops, the start is aborted or time runs
     * out. Returns `null` on success, otherwise the failure (see [probeVerdict]).
     */
    private fun probe(deadlineNanos: Long, abortToken: Int, window: ProbeWindow): IOException? {
        // The request goes through the core's own HTTP inbound, so an answer proves the whole path
        // through the core.
        val proxy = Proxy(Proxy.Type.HTTP, InetSocketAddress(LOOPBACK, HTTP_INBOUND_PORT))
        // The probe window starts now, separately from the caller's deadlineNanos, and whichever
        // closes first ends the probe.
        val deadline = CoreDeadline.after(window.budgetMs)
        var endpointIndex = 0
        // Non-null so the loop runs at least once; if the core stopped or the start was aborted
        // beforehand, probeVerdict reports that instead of this text.
        var failure: String? = "no probe endpoint answered"
        var intercepted = false
        var windowCut = false
        // The loop ends on success (failure becomes null), on interception, when the core stops or
        // on an abort.
        while (
            failure != null &&
            !intercepted &&
            xray.isRunning && abortEpoch.get() == abortToken
        ) {
            // The first attempt always runs: a valid start must reach the
            // traffic check even when earlier work spent this whole window.
            val outOfLine = endpointIndex > 0
            // Checked only between attempts, so an attempt begun just before the window closes
            // still runs its full time; with STANDARD, two 6-second timeouts end at 12 s, a third
            // begins with 2 s left and can run until 18 s.
            val windowClosed = outOfLine && CoreDeadline.remainingMillis(deadline) <= 0
            val budgetClosed = outOfLine && CoreDeadline.remainingMillis(deadlineNanos) <= 0
            if (windowClosed || budgetClosed) {
                // Truncated only when the caller's deadline, not the probe
                // window, ran out.
                windowCut = !windowClosed
                break
            }
            // Each attempt is capped by the caller's deadline.
            val waitMillis = CoreDeadline.boundedWait(window.attemptMs, deadlineNanos)
            // For example, with 4 s left before the caller's deadline, boundedWait gives less than
            // the 6 s STANDARD attempt, so a failure is reported as cut by the deadline.
            if (waitMillis < window.attemptMs) windowCut = true
            val attemptStarted = System.nanoTime()
            // The index wraps modulo the endpoint count, so the fifth attempt retries the first
            // endpoint.
            failure = probeOnce(PROBE_URLS[endpointIndex++ % PROBE_URLS.size], proxy, waitMillis.toInt(), abortToken)
            // An intercepted handshake is a reachable edge failing the REALITY
            // contract — no second endpoint can disprove it, so the probe ends
            // here instead of burning the whole budget.
            intercepted = failure != null && xray.outputMatches(INTERCEPTION_SIGNATURE)
            // Passes the attempt start time, whether it failed and whether it was intercepted.
            pauseAfterFastFailure(attemptStarted, failure != null, intercepted)
        }
        // Interception is matched again here, since the core may log the signature only after the
        // last attempt ended for another reason.
        return probeVerdict(
            abortEpoch.get() != abortToken,
            xray.isRunning,
            failure,
            intercepted || xray.outputMatches(INTERCEPTION_SIGNATURE),
            windowCut,
        )
    }

    /**
     * Renders one probe attempt: `null` on an HTTP 2xx, otherwise a one-line
     * cause.
     */
    private fun probeOnce(url: String, proxy: Proxy, attemptMillis: Int, abortToken: Int): String? {
        return try {
            // Each attempt gets a new connection. Redirects are not followed, so a 3xx stays
            // outside HTTP_OK_RANGE and counts as a failure, and caching is off so every attempt
            // crosses the network.
            val attemptConnection = (URL(url).openConnection(proxy) as HttpURLConnection).apply {
                // The same value bounds both connecting and waiting for the response.
                connectTimeout = attemptMillis
                readTimeout = attemptMillis
                instanceFollowRedirects = false
                useCaches = false
            }
            // An abort that landed while the connection was being built never
            // saw it: re-check with the object in hand, so this attempt cannot
            // run its full window against a core the caller gave up on.
            probeConnection = attemptConnection
            try {
                if (abortEpoch.get() != abortToken) {
                    "$url → aborted"
                } else {
                    // Reading responseCode is what sends the request and waits for the status
                    // line.
                    val code = attemptConnection.responseCode
                    if (code in HTTP_OK_RANGE) null else "$url → HTTP $code"
                }
            } finally {
                // Cleared before disconnecting, so a later abortStart never disconnects a
                // connection that has already finished.
                probeConnection = null
                runCatching { attemptConnection.disconnect() }
            }
        } catch (e: Throwable) {
            "$url → ${e::class.java.simpleName}: ${e.message}"
        }
    }

    /**
     * Holds the constants, the process-wide state flags and the factory that builds and recovers
     * the tunnel.
     */
    companion object {
        /** Loopback address of the local inbound. */
        const val LOOPBACK: String = "127.0.0.1"

        /** The core's local HTTP inbound port that the system proxy points at. */
        const val HTTP_INBOUND_PORT: Int = 10809

        /** Sub-dir of the app data dir holding the proxy backup + core pid. */
        const val STATE_DIR: String = "tunnel"

        /** File name of the system-proxy backup inside [STATE_DIR]. */
        private const val SYSTEM_PROXY_BACKUP_FILE = "system-proxy-backup.json"

        /** Statuses that count as a successful traffic probe; redirects do not. */
        private val HTTP_OK_RANGE = 200..299

        /**
         * Core output showing that the REALITY handshake was answered by
         * something other than the node.
         */
        private val INTERCEPTION_SIGNATURE =
            Regex("REALITY: received real certificate|REALITY: processed invalid connection")

        /** The asset files `geosite:`/`geoip:` routing rules index into. */
        private val GEO_FILES = listOf("geoip.dat", "geosite.dat")

        /** File names of the bundled Xray core. */
        private const val XRAY_BINARY_WINDOWS = "xray.exe"
        /**
         * Selected only for macOS, since other non-Windows systems return before lookup.
         */
        private const val XRAY_BINARY_UNIX = "xray"

        /** The macOS extended attribute that marks downloaded files. */
        private const val QUARANTINE_XATTR = "com.apple.quarantine"

        /** System property overriding the Xray core directory. */
        private const val XRAY_DIR_PROPERTY = "vaultvpn.xray.dir"

        /** File names of the bundled WebSocket core. */
        private const val OPENFLUX_BINARY_WINDOWS = "openflux.exe"
        /**
         * Used on every non-Windows OS, but only reached on macOS because createOrNull returns
         * earlier otherwise.
         */
        private const val OPENFLUX_BINARY_UNIX = "openflux"

        /** System property overriding the WebSocket core directory. */
        private const val OPENFLUX_DIR_PROPERTY = "vaultvpn.openflux.dir"

        /** Where the WebSocket core keeps its work files, inside [STATE_DIR]. */
        private const val OPENFLUX_WORK_DIR = "openflux"

        /** Whether a started tunnel is live; process-wide. */
        @Volatile
        internal var active: Boolean = false
            /**
             * Only code in this class sets it; the rest of the module can only read it.
             */
            private set

        /** Whether the system proxy is currently installed; process-wide. */
        @Volatile
        internal var systemProxyInstalled: Boolean = false
            /**
             * Updated after every enable, restore and crash recovery, so it follows the OS rather
             * than intent.
             */
            private set

        /** Endpoints the traffic probe tries in turn. */
        private val PROBE_URLS = listOf(
            "http://cp.cloudflare.com/generate_204",
            "https://www.gstatic.com/generate_204",
            "http://connectivitycheck.gstatic.com/generate_204",
            "https://detectportal.firefox.com/success.txt",
        )

        /**
         * Builds the tunnel from the bundled core, or returns `null` on an
         * unsupported OS or when the core is missing or cannot be made
         * runnable. Either way a system proxy left on by a previous session is
         * recovered.
         */
        fun createOrNull(): DesktopTunnel? {
            // DesktopOs.OTHER returns before any state directory or system proxy is built.
            val binaryName = when (DesktopOs.current) {
                DesktopOs.WINDOWS -> XRAY_BINARY_WINDOWS
                DesktopOs.MAC -> XRAY_BINARY_UNIX
                DesktopOs.OTHER -> return null
            }
            val stateDir = DesktopAppPaths.subdir(STATE_DIR)
            // Windows takes the proxy as one host:port string; the macOS proxy takes host and port
            // separately.
            val systemProxy = if (DesktopOs.isWindows) {
                windowsSystemProxy(stateDir)
            } else {
                MacOsSystemProxy(
                    File(stateDir, SYSTEM_PROXY_BACKUP_FILE),
                    LOOPBACK,
                    HTTP_INBOUND_PORT,
                )
            }
            // A null directory still runs crash recovery below, so a missing core never leaves an
            // old proxy set.
            val dir = coreDirectory(binaryName)
            if (dir == null) {
                UiLog.w("DesktopTunnel: $binaryName not found in the app resources — the tunnel stays unavailable")
                return recoverWithoutCore(systemProxy)
            }
            val stagedCore = File(dir, binaryName)

            // On macOS this may be a copy in the state directory rather than the bundled file.
            val core = runnableCore(stagedCore, stateDir) ?: return recoverWithoutCore(systemProxy)
            // The bundled core and its runnable copy, both owned by this app.
            val livePaths = setOfNotNull(canonicalPathOrNull(stagedCore), canonicalPathOrNull(core))
            val wsCore = webSocketCore(dir, stateDir)
            // The main and ping processes use separate pid files, so a ping core is never mistaken
            // for the tunnel's core.
            val tunnel = DesktopTunnel(
                XrayProcess(core, dir, File(stateDir, "xray.pid"), livePaths),
                systemProxy,
                dir,
                { XrayProcess(core, dir, File(stateDir, "xray-ping.pid"), livePaths, false, "XrayProcess(ping)") },
                wsCore,
            )
            // Reap cores left running by a crashed earlier session before any
            // new start.
            tunnel.xray.killStale()
            // A ping instance is created here only to reap a ping core recorded in the ping pid
            // file.
            tunnel.newPingProcess().killStale()
            tunnel.openFlux?.killStale()
            // Recovery runs after stale cores are reaped, and its result updates
            // systemProxyInstalled.
            recoverLeftoverProxy(tunnel.systemProxy) { tunnel.systemProxy.recoverAfterCrash() }
            // The JVM runs shutdown on exit, so the proxy is restored even when the app is not
            // closed through the UI.
            Runtime.getRuntime().addShutdownHook(Thread({ tunnel.shutdown() }, "tunnel-shutdown"))
            UiLog.d("DesktopTunnel: ready (core $core, websocket core ${if (wsCore != null) "found" else "absent"})")
            return tunnel
        }

        /**
         * The no-core result shared by a missing bundle and a read-only layout
         * that cannot materialise one. Crash recovery still runs before the
         * `null` return.
         */
        private fun recoverWithoutCore(systemProxy: SystemProxy): DesktopTunnel? {
            // Recovery failures are logged rather than thrown, so this path always ends in null.
            recoverLeftoverProxy(systemProxy) {
                runCatching { systemProxy.recoverAfterCrash() }
                    .onFailure { UiLog.w("DesktopTunnel: system-proxy recovery failed: ${it.message}") }
            }
            return null
        }

        /**
         * Runs [recover] and records a diagnostic when a previous session left
         * the system proxy installed.
         */
        private inline fun recoverLeftoverProxy(systemProxy: SystemProxy, recover: () -> Unit) {
            // Read before recovery: a proxy found installed at launch can only be from an earlier
            // session. If recovery then removes it, "complete" is logged as "true".
            val leftover = systemProxy.isInstalled()
            recover()
            systemProxyInstalled = systemProxy.isInstalled()
            if (leftover) {
                DiagnosticLog.warning(
                    DiagnosticCategory.VPN,
                    "Kill Switch",
                    linkedMapOf(
                        "released" to "launch",
                        "reason" to "previous_session_left_proxy_on",
                        "complete" to (!systemProxyInstalled).toString(),
                    ),
                )
            }
        }

        /**
         * Maps the probe's outcome to its failure, or `null` when traffic got
         * through. An abort wins over a dead core, and a dead core over any
         * stale failure line.
         */
        private fun probeVerdict(
            aborted: Boolean,
            coreRunning: Boolean,
            lastFailure: String?,
            intercepted: Boolean,
            truncated: Boolean,
        ): IOException? = when {
            // For example, an abort during an attempt that also left a failure line still yields
            // the abort exception, not a probe failure.
            aborted -> CoreStartAbortedException("the traffic check was aborted")
            !coreRunning -> CoreExitedException()
            // Reached only when the core still runs and the last attempt succeeded.
            lastFailure == null -> null
            // Interception outranks truncation, since a shorter deadline would not change that
            // verdict.
            intercepted -> TunnelProbeException(
                "no traffic through the tunnel — the REALITY handshake did not come back from the node " +
                    "(TLS interception or a wrong system clock suspected) ($lastFailure)",
                true,
            )
            truncated -> TunnelProbeException(
                "no traffic through the tunnel before the connect deadline ($lastFailure)",
                false,
                true,
            )
            else -> TunnelProbeException("no traffic through the tunnel ($lastFailure)", false)
        }

        /**
         * The bundled WebSocket core, or `null` when it is not bundled or
         * cannot be made runnable.
         */
        private fun webSocketCore(xrayDir: File, stateDir: File): OpenFluxProcess? {
            // createOrNull has already ruled out OTHER, so the Unix name applies only on macOS.
            val name = if (DesktopOs.isWindows) OPENFLUX_BINARY_WINDOWS else OPENFLUX_BINARY_UNIX
            // An override directory is tried before the Xray core's directory.
            val candidates = listOfNotNull(
                System.getProperty(OPENFLUX_DIR_PROPERTY)?.let(::File),
                xrayDir,
            )
            // The override directory counts only if it actually holds the binary; otherwise the
            // Xray core's directory is tried.
            val bundled = candidates.map { File(it, name) }.firstOrNull { it.isFile }
            if (bundled == null) {
                UiLog.w("DesktopTunnel: $name not found in the app resources — no WebSocket rows")
                return null
            }
            // Copies for the two cores sit side by side under bin/ with their own names, so they
            // do not overwrite each other.
            val source = runnableCore(bundled, stateDir) ?: return null
            return OpenFluxProcess(
                source,
                DesktopAppPaths.subdir("$STATE_DIR/$OPENFLUX_WORK_DIR"),
                File(stateDir, "openflux.pid"),
                setOfNotNull(canonicalPathOrNull(bundled), canonicalPathOrNull(source)),
            )
        }

        /**
         * The first directory holding [binaryName]: the override property's
         * directory, then the app resources.
         */
        private fun coreDirectory(binaryName: String): File? {
            // A missing property adds no candidate, and a property naming a directory without the
            // binary falls through to the resources.
            val candidates = listOfNotNull(
                System.getProperty(XRAY_DIR_PROPERTY)?.let(::File),
                DesktopPackaging.resourcesDir,
            )
            return candidates.firstOrNull { File(it, binaryName).isFile }
        }

        /**
         * The executable form of a bundled core.
         *
         * Off macOS the bundled file is used as-is. On macOS the quarantine flag
         * is cleared and, when the bundled file cannot be made executable (a
         * read-only image), it is copied to `bin/` in [stateDir]. `null` means
         * no executable core could be produced.
         */
        private fun runnableCore(staged: File, stateDir: File): File? {
            // Windows runs the bundled file directly with no flag handling.
            if (!DesktopOs.isMac) return staged
            staged.clearQuarantine()
            // && binds tighter than ||: setExecutable is tried only when the file is not
            // executable, and the final canExecute decides whether a copy is needed.
            if (!staged.canExecute() && !staged.setExecutable(true, false) || !staged.canExecute()) {
                // A read-only image leaves our own stable copy as the only
                // executable real file; reusing it keeps the absolute path stable.
                val directory = File(stateDir, "bin")
                directory.mkdirs()
                val runtimeCore = File(directory, staged.name)
                // A missing copy reports length 0 and time 0, so the first run always copies;
                // later runs copy again only when the sizes differ or the bundle is newer.
                if (runtimeCore.length() != staged.length() || runtimeCore.lastModified() < staged.lastModified()) {
                    // copyTo returns the target file, so getOrNull is non-null on success and null
                    // only after a logged failure.
                    runCatching { staged.copyTo(runtimeCore, overwrite = true) }
                        .onFailure { UiLog.w("DesktopTunnel: could not copy the core out of a read-only image: ${it.message}") }
                        .getOrNull() ?: return null
                }
                runtimeCore.clearQuarantine()
                // Executable for the owner only, since the copy lives in this app's own state
                // directory.
                runtimeCore.setExecutable(true, true)
                return runtimeCore.takeIf { it.canExecute() }
                    ?: run { UiLog.w("DesktopTunnel: the core is not executable — the tunnel stays unavailable"); null }
            }
            return staged
        }

        /** Best-effort removal of macOS's quarantine attribute from this file. */
        private fun File.clearQuarantine() {
            // Any failure, including loading libc, is swallowed, and the call's return code is
            // ignored.
            runCatching {
                LibC.INSTANCE.removexattr(absolutePath, QUARANTINE_XATTR, 0)
            }
        }

        /**
         * Returns [configJson] without any `tun` inbound. When the config or
         * its inbound list is absent or unparseable, the input is returned
         * unchanged.
         */
        internal fun withoutTunInbound(configJson: String): String {
            // Anything that fails to parse or is not a JSON object leaves the input untouched.
            val root = runCatching { Json.parseToJsonElement(configJson) }.getOrNull() as? JsonObject
            val inbounds = root?.get("inbounds") as? JsonArray
            if (root == null || inbounds == null) return configJson
            // Only entries whose protocol is exactly "tun" are dropped; non-objects and entries
            // without a protocol stay. For example, a socks inbound followed by a tun inbound
            // leaves just the socks inbound.
            val kept = inbounds.filterNot { inbound ->
                ((inbound as? JsonObject)?.get("protocol") as? JsonPrimitive)?.content == "tun"
            }
            // Every other top-level key is kept; the result is re-serialized, so its formatting
            // may differ from the input.
            val map = root.toMutableMap()
            map["inbounds"] = JsonArray(kept)
            return JsonObject(map).toString()
        }

        /**
         * Shares the backup file name with the macOS proxy and points at the same local inbound.
         */
        internal fun windowsSystemProxy(stateDir: File): WindowsSystemProxy = WindowsSystemProxy(
            File(stateDir, SYSTEM_PROXY_BACKUP_FILE),
            "$LOOPBACK:$HTTP_INBOUND_PORT",
        )

        /**
         * JNA maps this interface onto the C library's function of the same name.
         */
        private interface LibC : Library {
            /** `int removexattr(const char *path, const char *name, int options)` from libc. */
            fun removexattr(path: String, name: String, options: Int): Int

            companion object {
                /**
                 * Loaded on first use, so Windows, which never clears quarantine, never loads it.
                 */
                val INSTANCE: LibC by lazy {
                    Native.load("c", LibC::class.java)
                }
            }
        }
    }

    /** Time budget of the traffic probe: the whole window and the per-attempt ceiling. */
    enum class ProbeWindow(val budgetMs: Long, val attemptMs: Long) {
        /**
         * With 6-second attempts, the 14-second window fits two full timeouts before a third may
         * start.
         */
        STANDARD(budgetMs = 14_000, attemptMs = 6_000),
        /**
         * With 12-second attempts, attempts can begin at 0, 12 and 24 seconds, so the probe may
         * last up to 36 seconds unless the caller's deadline cuts it.
         */
        EXTENDED(budgetMs = 30_000, attemptMs = 12_000),
    }
}
