/*
 * Runs the core binary as a child process and keeps one session of it alive at a time. start
 * claims a new generation under the lock, reaps the previous child and any leftover ones, writes
 * the key and config files, spawns the child on a helper thread, then polls the local port until
 * it accepts connections. Every background thread (output pump, restart supervisor, memory
 * watchdog) carries the generation it was started for. Each one gives up once that generation is
 * no longer current or the core is no longer wanted. stop bumps the generation as well, so it
 * invalidates all of them at once, and it deletes the files on disk.
 */
package com.brivofen.ui.platform.tunnel

import com.brivofen.core.error.EngineBlockKind
import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopOs
import com.brivofen.vpn.ConnectKeyDebug
import com.brivofen.vpn.OpenFluxCoreSpec
import java.io.File
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.nio.ByteBuffer
import java.nio.file.Files
import java.nio.file.StandardOpenOption
import java.nio.file.attribute.PosixFilePermissions
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/** Starts, supervises, and reaps the OpenFlux core on the desktop. */
class OpenFluxProcess(
    private val binary: File,
    private val workDir: File,
    private val pidFile: File,
    private val ownedPaths: Set<String>,
) {
    /**
     * Guards process, generation, wanted and spawnWait; slow work such as terminating, spawning
     * and sleeping always happens outside it.
     */
    private val lock = Any()

    /**
     * The child adopted for the current generation, or null between an exit and its restart;
     * whoever nulls it under the lock is the one that terminates it.
     */
    private var process: Process? = null

    /**
     * Bumped by both start and stop; a thread whose captured generation differs must not adopt,
     * restart or kill anything.
     */
    private var generation = 0L

    /**
     * True from start until stop; a matching generation with wanted false still counts as not
     * current.
     */
    private var wanted = false

    /**
     * Latch of the spawn being awaited, so abort and stop can wake start early.
     */
    private var spawnWait: CountDownLatch? = null

    /**
     * Output lines seen from the child; zero lines from a dead first child is how awaitListening
     * recognises a blocked launch.
     */
    private val linesSeen = AtomicInteger()

    /**
     * Quick exits in a row across restarts; only a run of at least STABLE_RUN_MS resets it, and it
     * sets the backoff exponent.
     */
    private val consecutiveQuickExits = AtomicInteger()

    private val keyFile get() = File(workDir, KEY_FILE)

    private val confFile get() = File(workDir, CONF_FILE)

    /**
     * Reaps earlier runs, then runs the core and waits for it to listen.
     */
    fun start(
        spec: OpenFluxCoreSpec,
        deadlineNanos: Long,
        isAborted: () -> Boolean,
    ) {
        // Claiming the generation and detaching the old child in one step means that child's pump
        // sees a mismatch and will not restart it.
        val (myGeneration, previous) = synchronized(lock) {
            generation += 1
            wanted = true
            linesSeen.set(0)
            generation to process.also { process = null }
        }
        // Runs outside the lock because it can wait up to twice STOP_GRACE_MS.
        terminate(previous)
        // process was just cleared, so killStale sees no live child and also deletes the leftover
        // pid, key and config files.
        killStale()
        failIfAborted(myGeneration, isAborted)
        // Checked before spawning because readiness polling cannot tell another listener on this
        // port from the core.
        if (listening(spec.socksPort)) {
            stop()
            throw XrayStartException(
                "$LOG_NAME: 127.0.0.1:${spec.socksPort} — address already in use by another program",
            )
        }
        // The key file is already written when this returns null, and stop deletes it.
        val config = writeFiles(spec) ?: run {
            stop()
            throw XrayStartException("$LOG_NAME: the channel carries a value the core's config cannot hold")
        }
        UiLog.d(
            "$LOG_NAME: starting core: " +
                "carriers=${spec.transports.joinToString { it.type }} " +
                "port=${spec.socksPort}",
        )
        val first = spawnBounded(config, myGeneration, deadlineNanos, isAborted)
        // One watchdog per start; it exits by itself once the generation changes.
        Thread({ watch(myGeneration) }, "openflux-watchdog").apply { isDaemon = true }.start()
        // Returns normally even if the port never opens within the window.
        awaitListening(spec.socksPort, first, myGeneration, deadlineNanos, isAborted)
    }

    /**
     * Releases a caller waiting on a spawn that may still be running. Returns at once.
     */
    fun abort() {
        // Only wakes the wait in spawnBounded; whether that becomes an abort or a stall depends on
        // the caller's isAborted.
        synchronized(lock) { spawnWait }?.countDown()
    }

    /** Stops the core and gives back everything it held. Safe to call twice. */
    fun stop() {
        // The bump and wanted=false invalidate the pump, supervisor, watchdog and any in-flight
        // spawn, which then terminates its own child instead of adopting it. A second call finds
        // process null, so terminate returns at once.
        val doomed = synchronized(lock) {
            generation += 1
            wanted = false
            spawnWait?.countDown()
            process.also { process = null }
        }
        terminate(doomed)
        runCatching { keyFile.delete() }
        runCatching { confFile.delete() }
        runCatching { pidFile.delete() }
    }

    /** Kills cores an earlier run left behind. */
    fun killStale() {
        // The adopted child is subtracted from the set, so the live core is never killed here.
        val current = synchronized(lock) { process?.pid() }
        // An unreadable or non-numeric pid file gives null, leaving only the process scan.
        val record = runCatching { pidFile.readText().trim().toLong() }.getOrNull()
        // The scan adds every process whose executable matches ownedPaths; if the scan throws,
        // only the recorded pid remains.
        val pids = buildSet {
            record?.let(::add)
            runCatching {
                ProcessHandle.allProcesses().use { all ->
                    all.filter(::isOurs).forEach { add(it.pid()) }
                }
            }
        } - setOfNotNull(current)
        for (pid in pids) {
            // Re-checked with isOurs because the recorded pid may now belong to an unrelated
            // program.
            ProcessHandle.of(pid)
                .filter(::isOurs)
                .ifPresent { handle ->
                    UiLog.w("$LOG_NAME: killing a core left running (pid $pid)")
                    handle.destroyForcibly()
                }
        }
        // Files are removed only when no child is live, since otherwise they belong to it.
        if (current == null) {
            runCatching { pidFile.delete() }
            runCatching { keyFile.delete() }
            runCatching { confFile.delete() }
        }
    }

    /** Only a process running *our* binary is ever touched. */
    private fun isOurs(handle: ProcessHandle): Boolean {
        // A process whose command the OS does not report is never treated as ours.
        val command = handle.info().command().orElse("")
        if (command.isEmpty()) return false
        // The command is canonicalised but ownedPaths is compared as given, so entries must
        // already be canonical; on Windows the comparison ignores case.
        val canonical = runCatching { File(command).canonicalPath }.getOrDefault(command)
        return ownedPaths.any { it.equals(canonical, ignoreCase = DesktopOs.isWindows) }
    }

    private fun isCurrent(generation: Long): Boolean =
        synchronized(lock) { this.generation == generation && wanted }

    private fun failIfAborted(generation: Long, isAborted: () -> Boolean) {
        if (!isAborted() && isCurrent(generation)) return
        stop()
        throw CoreStartAbortedException("$LOG_NAME: the core start was aborted")
    }

    /**
     * The config gets bare file names, and the child is started with workDir as its working
     * directory.
     */
    private fun writeFiles(spec: OpenFluxCoreSpec): File? {
        workDir.mkdirs()
        writePrivate(keyFile, spec.secret)
        val settings = spec.config(KEY_FILE, COOKIE_FILE) ?: return null
        writePrivate(confFile, settings)
        return confFile
    }

    /** Writes with owner-only permissions where the OS has them, never open-then-chmod. */
    private fun writePrivate(file: File, text: String) {
        // CREATE_NEW fails on an existing file, so the old one is deleted first; a file
        // reappearing in between makes the open throw rather than reuse it.
        file.delete()
        val bytes = text.toByteArray(Charsets.UTF_8)
        if (DesktopOs.isWindows) {
            file.writeBytes(bytes)
            return
        }
        // Permissions are applied at creation, so the file is never readable by others even
        // briefly.
        val attributes = PosixFilePermissions.asFileAttribute(
            PosixFilePermissions.fromString("rw-------"),
        )
        Files.newByteChannel(
            file.toPath(),
            setOf(StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE),
            attributes,
        ).use { it.write(ByteBuffer.wrap(bytes)) }
    }

    /**
     * Runs [spawn] where the main thread can give up on it.
     *
     * For how long the wait may be, see [CoreDeadline].
     */
    private fun spawnBounded(
        config: File,
        generation: Long,
        deadlineNanos: Long,
        isAborted: () -> Boolean,
    ): Process {
        // ProcessBuilder.start can block, so it runs on its own thread and the caller waits on the
        // latch instead.
        val done = CountDownLatch(1)
        synchronized(lock) { spawnWait = done }
        var child: Process? = null
        var failure: Throwable? = null
        Thread({
            try {
                child = spawn(config, generation)
            } catch (t: Throwable) {
                failure = t
            } finally {
                done.countDown()
            }
        }, "openflux-spawn").apply {
            isDaemon = true
            start()
        }
        // The last argument of the stall exception records whether the overall deadline cut this
        // budget below SPAWN_TIMEOUT_MS.
        val budget = CoreDeadline.boundedWait(SPAWN_TIMEOUT_MS, deadlineNanos)
        val finished = done.await(budget, TimeUnit.MILLISECONDS)
        // Cleared only if it is still this latch, since a later spawn may have installed its own.
        synchronized(lock) { if (spawnWait === done) spawnWait = null }
        // Checked before the timeout so an abort that woke the wait is reported as an abort, not a
        // stall.
        failIfAborted(generation, isAborted)
        val spawned = child
        if (!finished) {
            // stop bumps the generation, so a child the OS hands back later fails adoption in
            // spawn and is terminated there.
            stop()
            throw CoreStallException(
                CoreStallException.Stage.SPAWN,
                "$LOG_NAME: the OS did not start the core within ${budget}ms " +
                    "— security software may be holding it",
                budget < SPAWN_TIMEOUT_MS,
            )
        }
        // Reaching here means the generation is still current, so a null child normally means
        // spawn threw; the fallback cause covers a missing failure.
        if (spawned == null) {
            stop()
            val cause = failure ?: IllegalStateException("the core was not started")
            val failure = coreLaunchFailure(cause, binary)
            UiLog.w("$LOG_NAME: the OS refused to start the core: ${failure.message}")
            throw failure
        }
        return spawned
    }

    private fun spawn(config: File, generation: Long): Process? {
        val builder = ProcessBuilder(binary.absolutePath, "--config=${config.absolutePath}", "--negotiate")
            .directory(workDir)
            .redirectErrorStream(true)
        val environment = builder.environment()
        // Proxy variables are removed before CORE_ENV is added, so only CORE_ENV's values reach
        // the child.
        CORE_ENV_STRIPPED.forEach(environment::remove)
        environment.putAll(CORE_ENV)
        val child = builder.start()
        // Adoption needs the same generation and wanted; a child born into a stopped or replaced
        // session is terminated right here.
        val adopted = synchronized(lock) {
            if (this.generation != generation || !wanted) {
                false
            } else {
                process = child
                true
            }
        }
        if (!adopted) {
            terminate(child)
            return null
        }
        // A failed write is ignored; killStale can still find the child by its executable path.
        runCatching { pidFile.writeText(child.pid().toString()) }
        UiLog.d("$LOG_NAME: core running (pid ${child.pid()})")
        // Every child, restarts included, gets its own pump, and that pump decides on its restart.
        Thread({ pump(child, config, generation) }, "openflux-output").apply { isDaemon = true }.start()
        return child
    }

    /**
     * Carries the core's output, and nothing about it ever leaves the device.
     *
     * Every line of the current session counts as evidence of a start, delivered or dropped: a core
     * that started and then dies is not one that never started.
     */
    private fun pump(child: Process, config: File, generation: Long) {
        val startedAt = System.nanoTime()
        runCatching {
            // Reading ends when the child closes its output; read errors are swallowed so the exit
            // is still handled.
            child.inputStream.bufferedReader().useLines { lines ->
                lines.forEach {
                    synchronized(lock) { if (this.generation == generation) linesSeen.incrementAndGet() }
                    // Output reaches stdout only when connect-key debugging is on.
                    if (ConnectKeyDebug.enabled) {
                        println("D/Xray: openflux: $it")
                    }
                }
            }
        }
        val exitCode = runCatching { child.waitFor() }.getOrDefault(-1)
        // process is cleared only if it still holds this child, so a newer one is kept; a restart
        // happens only if neither stop nor start has run since.
        val restart = synchronized(lock) {
            if (process === child) process = null
            this.generation == generation && wanted
        }
        if (!restart) return
        // For example, a child that lived 90_000 ms counts as a stable run, and one that lived
        // 4_000 ms as a quick exit.
        val livedMillis = (System.nanoTime() - startedAt) / NANOS_PER_MILLI
        UiLog.w("$LOG_NAME: core exited with $exitCode after ${livedMillis}ms — restarting")
        DiagnosticLog.warning(
            DiagnosticCategory.VPN,
            "WebSocket core",
            linkedMapOf(
                "event" to "exited",
                "exit" to exitCode.toString(),
                "duration" to "${livedMillis / MILLIS_PER_SECOND}s",
            ),
        )
        // The restart loop runs on this pump thread, which ends once a new child and its pump are
        // up.
        supervise(config, generation, stableRun = livedMillis >= STABLE_RUN_MS)
    }

    /** Restarts the core for as long as the session stays current. */
    private fun supervise(config: File, generation: Long, stableRun: Boolean) {
        if (stableRun) consecutiveQuickExits.set(0)
        // Backoff is RESTART_BASE_MS shl failures: 1 gives 2_000 ms, 3 gives 8_000 ms, 5 gives
        // 32_000 ms capped to 30_000, and a stable run gives 1_000 ms.
        var quickFailures = if (stableRun) 0 else consecutiveQuickExits.incrementAndGet()
        while (isCurrent(generation)) {
            val backoff = (RESTART_BASE_MS shl quickFailures.coerceAtMost(RESTART_MAX_DOUBLINGS))
                .coerceAtMost(RESTART_MAX_MS)
            Thread.sleep(backoff)
            // Rechecked after sleeping because stop may have arrived meanwhile.
            if (!isCurrent(generation)) return
            val respawned = runCatching { spawn(config, generation) }
                .onFailure { UiLog.w("$LOG_NAME: restart failed: ${it.message}") }
                .getOrNull()
            // spawn returns null only when adoption failed, which means the session ended, so only
            // a thrown spawn leads to another, longer wait.
            if (respawned != null || !isCurrent(generation)) return
            quickFailures += 1
        }
    }

    private fun watch(generation: Long) {
        while (isCurrent(generation)) {
            Thread.sleep(WATCHDOG_INTERVAL_MS)
            // The child is read only while the generation is current, so a stopped session is
            // never inspected.
            val child = synchronized(lock) {
                if (this.generation != generation || !wanted) {
                    null
                } else {
                    process
                }
            }
            val rss = child?.let { ProcessResidentMemory.bytes(it.pid()) } ?: 0L
            // The ceiling is 256 MiB, that is 268,435,456 bytes.
            if (child != null && rss > RSS_CEILING_BYTES && isCurrent(generation)) {
                UiLog.w("$LOG_NAME: core pid ${child.pid()} holds ${rss / BYTES_PER_MIB} MiB — restarting it")
                DiagnosticLog.warning(
                    DiagnosticCategory.VPN,
                    "WebSocket core",
                    linkedMapOf(
                        "event" to "rss_kill",
                        "rss_mb" to (rss / BYTES_PER_MIB).toString(),
                    ),
                )
                // The generation is left untouched, so the child's pump sees a current exit and
                // restarts it through supervise.
                runCatching { child.toHandle().destroyForcibly() }
            }
        }
    }

    /** Waits for the core to open its listener, failing fast if it dies. */
    private fun awaitListening(
        port: Int,
        first: Process,
        generation: Long,
        deadlineNanos: Long,
        isAborted: () -> Boolean,
    ) {
        // The ready window comes from READY_TIMEOUT_MS and the overall deadline through
        // CoreDeadline.
        val readyBy = CoreDeadline.after(CoreDeadline.boundedWait(READY_TIMEOUT_MS, deadlineNanos))
        while (CoreDeadline.remainingMillis(readyBy) > 0) {
            // Aborts are seen once per poll, about every READY_POLL_MS plus up to
            // CONNECT_TIMEOUT_MS for the probe.
            failIfAborted(generation, isAborted)
            if (listening(port)) {
                UiLog.d("$LOG_NAME: core is up on 127.0.0.1:$port")
                return
            }
            // A dead child that printed anything is left to its pump's restart, and polling
            // continues.
            if (!first.isAlive && linesSeen.get() == 0) {
                val exit = runCatching { first.exitValue() }.getOrNull()
                // stop runs before throwing, so no supervisor restarts the child.
                stop()
                throw CoreLaunchException(
                    EngineBlockKind.BLOCKED,
                    exit,
                    "$LOG_NAME: the core was killed on launch with no output (exit $exit)",
                )
            }
            Thread.sleep(READY_POLL_MS)
        }
        // Not listening isn't treated as blocked: the traffic check decides.
        UiLog.w("$LOG_NAME: core not listening after ${READY_TIMEOUT_MS}ms — the traffic check decides")
    }

    /**
     * destroy, then up to STOP_GRACE_MS, then forced kill and another STOP_GRACE_MS: about 3 s at
     * worst.
     */
    private fun terminate(doomed: Process?) {
        doomed ?: return
        runCatching { doomed.destroy() }
        if (!runCatching { doomed.waitFor(STOP_GRACE_MS, TimeUnit.MILLISECONDS) }.getOrDefault(false)) {
            runCatching { doomed.toHandle().destroyForcibly() }
            runCatching { doomed.waitFor(STOP_GRACE_MS, TimeUnit.MILLISECONDS) }
        }
        UiLog.d("$LOG_NAME: core stopped")
    }

    private companion object {
        const val LOG_NAME = "OpenFluxProcess"
        const val KEY_FILE = "channel.key"
        const val CONF_FILE = "client.conf"
        const val COOKIE_FILE = "cookies.json"

        const val READY_TIMEOUT_MS = 12_000L
        const val READY_POLL_MS = 250L
        /**
         * Per-probe connect timeout, in milliseconds as Socket.connect expects.
         */
        const val CONNECT_TIMEOUT_MS = 200

        /** How long to wait for the OS to hand back a process. */
        const val SPAWN_TIMEOUT_MS = 15_000L

        const val STOP_GRACE_MS = 1_500L
        const val RSS_CEILING_BYTES = 256L * 1024L * 1024L
        const val WATCHDOG_INTERVAL_MS = 5_000L
        const val BYTES_PER_MIB = 1024L * 1024L
        const val RESTART_BASE_MS = 1_000L
        const val RESTART_MAX_MS = 30_000L
        const val RESTART_MAX_DOUBLINGS = 5
        const val STABLE_RUN_MS = 60_000L
        const val NANOS_PER_MILLI = 1_000_000L
        const val MILLIS_PER_SECOND = 1_000L

        /**
         * Added to the child's environment; GOMEMLIMIT is the Go runtime's soft memory limit.
         */
        val CORE_ENV = mapOf(
            "GOMEMLIMIT" to "96MiB",
            "OPENFLUX_TCP_BUF_MIN" to "65536",
            "OPENFLUX_TCP_BUF_DEFAULT" to "1048576",
            "OPENFLUX_TCP_BUF_MAX" to "4194304",
        )

        // Proxy settings, lower and upper case, removed from the core's environment.
        val CORE_ENV_STRIPPED = listOf("http_proxy", "https_proxy", "all_proxy", "no_proxy")
            .flatMap { listOf(it, it.uppercase()) }

        /**
         * Proxy.NO_PROXY keeps JVM proxy settings off the probe; any failure, refused or timed
         * out, gives false, and a success closes the connection at once.
         */
        fun listening(port: Int): Boolean {
            return runCatching {
                Socket(Proxy.NO_PROXY).use {
                    it.connect(InetSocketAddress("127.0.0.1", port), CONNECT_TIMEOUT_MS)
                }
                true
            }.getOrDefault(false)
        }
    }
}
