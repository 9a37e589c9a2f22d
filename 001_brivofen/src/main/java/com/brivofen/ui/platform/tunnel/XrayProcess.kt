package com.brivofen.ui.platform.tunnel

import com.brivofen.core.error.EngineBlockKind
import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopOs
import com.brivofen.vpn.ConnectKeyDebug
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Runs Xray-core as a helper process.
 *
 * The child is owned by this class and bounded throughout its lifecycle:
 *  - **Spawn** runs on a watched thread, so a launch the OS never returns (antivirus holding the
 *    binary) is abandoned at a timeout instead of blocking connect forever.
 *  - **Output** is drained continuously, which keeps the core's pipe from filling and stalling.
 *  - **Start** waits for Xray's own ready line, and dies with the reason right away if the child
 *    exits first — never a silent connect.
 *  - **Abort** cancels a launch mid-flight and tears a running child down.
 *  - **Shutdown** asks the child to exit before force-killing it.
 *
 * The config goes to the child over stdin, so it never sits on the command line. A failing
 * launch is classified into a precise [EngineBlockKind] rather than a generic error.
 *
 * The binary is located by the caller and paired with the asset directory Xray reads its data
 * files from; the location is passed via `XRAY_LOCATION_ASSET`.
 */
class XrayProcess(
    /** The core binary to launch. */
    private val binary: File,
    /** Directory holding Xray's assets — passed via `XRAY_LOCATION_ASSET`. */
    private val assetDir: File,
    /** Where the live child's PID is recorded so a crashed run's child can be cleaned up. */
    private val pidFile: File,
    /**
     * Canonical paths of executables this process owns and may therefore kill as a leftover.
     * Everything else is left untouched (PID reuse must not turn into a stranger's
     * `destroyForcibly()`).
     */
    private val ownedCorePaths: Set<String> = setOfNotNull(runCatching { binary.canonicalPath }.getOrNull()),
    /**
     * Whether the core's own per-line log is echoed while `ConnectKeyDebug.enabled`, and whether
     * its last lines are included when it exits unexpectedly.
     */
    private val logCoreOutput: Boolean = true,
    /** How this child announces itself in the log (`"XrayProcess"` by default). */
    private val logName: String = "XrayProcess",
) {
    private val lock = Any()
    private var process: Process? = null
    private var launch: CoreLaunch? = null
    private val output = CoreOutput()

    /** Called when a *started* child exits on its own (crash) — never for a deliberate stop. */
    @Volatile
    var onUnexpectedExit: ((exitCode: Int, stderrTail: String) -> Unit)? = null

    val isRunning: Boolean
        get() = synchronized(lock) { process?.isAlive == true }

    /**
     * Start the core with [configJson] and block until it reports a start or the child exits,
     * whichever comes first — but never waits past [deadlineNanos]. A launch that never returned
     * becomes a [CoreStallException], one that the OS refused becomes a classified
     * [CoreLaunchException], and a core that will not take its config in time stalls at SPAWN.
     * [isAborted] is consulted before committing to a launch, so a disconnect that raced ahead of
     * this call cannot spawn afterwards. Throws [CoreStartAbortedException] when [abort] is called
     * mid-start.
     */
    fun start(configJson: String, deadlineNanos: Long = Long.MAX_VALUE, isAborted: () -> Boolean = { false }) {
        // Tear down anything previous; never start a second child over a live one.
        stop()
        val attempt = CoreLaunch()
        // The abort check and registration happen under one lock. A disconnect either sees this
        // attempt in `launch` or makes this call throw.
        synchronized(lock) {
            if (isAborted()) {
                throw CoreStartAbortedException("$logName: the core start was aborted before it began")
            }
            launch = attempt
        }
        // Output is keyed to this attempt, so `outputMatches` reflects only this spawn.
        output.reset(attempt)
        val spawnThread = Thread({ runLaunch(attempt, configJson) }, "xray-spawn")
        // Daemon, so a launch the OS never returns cannot keep the JVM from exiting.
        spawnThread.isDaemon = true
        spawnThread.start()
        val child = awaitLaunched(attempt, deadlineNanos)
        val startWaitMs = CoreDeadline.boundedWait(START_TIMEOUT_MS, deadlineNanos)
        // The output thread counts `started` down in its `finally` even when the child dies. That
        // makes `isAlive` the check that separates a real start from an early exit.
        val ready = attempt.started.await(startWaitMs, TimeUnit.MILLISECONDS) && child.isAlive
        // Only clear `launch` if no later `start()` or cancel has replaced it. `cancelled` is read
        // under the same lock an abort writes it under.
        val cancelled = synchronized(lock) {
            if (launch == attempt) launch = null
            attempt.cancelled
        }
        val failure = when {
            cancelled -> CoreStartAbortedException("$logName: the core start was aborted")
            // Tear the not-ready child down before throwing so no live core is left behind a
            // failed start.
            !ready -> notReadyFailure(child, startWaitMs, output).also { stop() }
            else -> null
        }
        if (failure != null) throw failure
        // A failed write is ignored. `killStale` then has nothing to find for this child.
        runCatching { pidFile.writeText(child.pid().toString()) }
        UiLog.d("$logName: core running (pid ${child.pid()})")
    }

    /**
     * Abandon an in-flight [start]: cancel a launch that has not delivered a child, and tear down
     * one that has. Safe to call when nothing is in flight. Deliberately takes only the lock —
     * a disconnect must never queue behind the spawn it is trying to kill.
     */
    fun abort() {
        // Cancellation happens under the lock, but `release()` runs outside it.
        val pending = synchronized(lock) { launch?.let(::cancelLocked) } ?: return
        UiLog.d("$logName: core start aborted")
        // A launch still inside the spawn delivers into its own abandoned attempt, which destroys
        // the child on arrival.
        pending.release()
    }

    /**
     * Stop the child gracefully: ask it to exit, then force-kill if it overstays the timeout. A
     * launch still in flight is abandoned first, so the runner never reports an in-flight core
     * as running.
     */
    fun stop() {
        // Slots are cleared under the lock before destroying. When the reader thread then calls
        // `reportExit`, `process` no longer points at this child, so the exit counts as deliberate
        // and `onUnexpectedExit` is not called.
        val (pending, child) = synchronized(lock) {
            val l = launch?.let { cancelLocked(it) }
            val p = process
            process = null
            l to p
        }
        pending?.release()
        if (child == null) return
        // The graceful request comes first. The worst case is two `STOP_TIMEOUT_MS` waits, about
        // 6s, before this returns.
        child.destroy()
        if (!child.waitFor(STOP_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
            child.destroyForcibly()
            child.waitFor(STOP_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        }
        runCatching { pidFile.delete() }
        UiLog.d("$logName: core stopped")
    }

    /** Whether the core's rolling output has matched [regex] since the last spawn began. */
    fun outputMatches(regex: Regex): Boolean = output.matches(regex)

    /**
     * Kill a *previous* run's helper process if it survived a crash, identified by the PID file
     * plus a check that the live PID is still our executable *and was spawned around the time the
     * PID file was written* — guarding against PID reuse, where the OS hands the old PID to a
     * totally unrelated process whose `command()` would otherwise also match. Only executables
     * this process owns ([ownedCorePaths]) may match. Cheap no-op when there is nothing to clean
     * up.
     */
    fun killStale() {
        // A missing or malformed PID file returns here without deleting the file.
        val pid = runCatching { pidFile.readText().trim().toLong() }.getOrNull() ?: return
        val pidWrittenAt = pidFile.lastModified()
        // Only `destroyForcibly` is used. There is no running child of ours to wait for
        // gracefully.
        ProcessHandle.of(pid)
            .filter { isOurCore(it, pidWrittenAt, ownedCorePaths) }
            .ifPresent { handle ->
                UiLog.w("$logName: killing a core left running by a previous session (pid $pid)")
                handle.destroyForcibly()
            }
        // The PID file is deleted whether or not a process matched.
        runCatching { pidFile.delete() }
    }

    private fun awaitLaunched(attempt: CoreLaunch, deadlineNanos: Long): Process {
        val waitMs = CoreDeadline.boundedWait(SPAWN_TIMEOUT_MS, deadlineNanos)
        val launched = attempt.launched.await(waitMs, TimeUnit.MILLISECONDS)
        val abortedElsewhere = synchronized(lock) {
            // Read under the lock together with the cancel below, so a concurrent abort and this
            // timeout cannot both claim the attempt.
            val a = attempt.cancelled
            // A spawn that delivers a child or a failure late must find its attempt abandoned, or
            // that child would be dropped without ever being destroyed.
            if (!a && (!launched || attempt.spawnFailure != null)) cancelLocked(attempt)
            a
        }
        val failure = when {
            abortedElsewhere -> CoreStartAbortedException("$logName: the core start was aborted")
            !launched -> spawnStall(attempt, waitMs).also {
                attempt.release()
                UiLog.w("$logName: ${it.message}")
            }
            else -> attempt.spawnFailure?.let {
                launchFailure(it, binary).also { classified ->
                    UiLog.w("$logName: the OS refused to start the core: ${classified.message}")
                }
            }
        }
        if (failure != null) throw failure
        // Non-null: a launch past its latch either failed (thrown above) or delivered.
        return attempt.child ?: throw CoreStartAbortedException("$logName: the core start was aborted")
    }

    /**
     * Spawn the child and hand it the config off the caller's thread, so a launch the OS never
     * returns can be abandoned instead of owning the connect. Exactly one of [spawnFailure], a
     * delivered child, or nothing at all (timeout) results from this call.
     */
    private fun runLaunch(attempt: CoreLaunch, configJson: String) {
        try {
            val child = try {
                newProcessBuilder(binary, assetDir).start()
            } catch (error: Throwable) {
                attempt.spawnFailure = error
                return
            }
            // Adoption and the cancelled check share the lock. An abort either sees the child in
            // `process` or makes this block refuse it and destroy it below.
            val adopted = synchronized(lock) {
                val live = !attempt.cancelled
                if (live) {
                    attempt.child = child
                    process = child
                }
                live
            }
            if (!adopted) {
                child.destroyForcibly()
                return
            }
            // The reader must run before the config is written. A child that blocks writing to a
            // full output pipe would stop reading stdin, and the write below would hang.
            pumpOutput(child, attempt)
            // Hand the config over now that the child is registered, so an abort is able to
            // interrupt a write to a pipe the child is not reading.
            writeConfig(child, configJson, logName)
        } finally {
            // This always runs, even after a spawn failure or an abandoned child. The latch opens
            // only after the config write, so the spawn timeout covers handing over the config
            // too.
            attempt.launched.countDown()
        }
    }

    /** Mark [attempt] abandoned and clear its slots. Caller holds [lock]. */
    private fun cancelLocked(attempt: CoreLaunch): CoreLaunch {
        // `launch` and `process` are compared by identity, so a newer attempt's slots are never
        // cleared.
        attempt.cancelled = true
        if (launch === attempt) launch = null
        if (process !== null && process === attempt.child) process = null
        return attempt
    }

    /**
     * Drain the child's stdout+stderr continuously on a daemon thread: it keeps the pipe from
     * filling, which would otherwise stall the core, and it is how a start is detected. When the
     * child exits unexpectedly (while we still hold it), reports to [onUnexpectedExit].
     */
    private fun pumpOutput(child: Process, attempt: CoreLaunch) {
        val reader = Thread({
            try {
                runCatching {
                    // The sequence ends when the child closes its output, normally on exit. A read
                    // error is swallowed so the exit is still reported.
                    child.inputStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                        lines.forEach { line ->
                            output.remember(attempt, line)
                            // Echo the core's own lines only while debug logging is on.
                            if (logCoreOutput && ConnectKeyDebug.enabled) println("D/Xray: $line")
                            if (STARTED_LINE.containsMatchIn(line)) attempt.started.countDown()
                        }
                    }
                }
                // This runs after the stream ends, so it returns promptly. It returns -1 if the
                // wait itself fails.
                val exitCode = runCatching { child.waitFor() }.getOrDefault(-1)
                reportExit(child, exitCode)
            } finally {
                // Release any waiter even on a broken stream: a stuck `start()` is worse than a
                // premature one, which resolves on `isAlive`.
                attempt.started.countDown()
            }
        }, "xray-output")
        reader.isDaemon = true
        reader.start()
    }

    private fun reportExit(child: Process, exitCode: Int) {
        val unexpected = synchronized(lock) {
            // A deliberate `stop()` or cancel has already nulled `process`. Only a child still
            // registered here counts as a crash.
            // A child whose start() is still pending is reported by start() itself.
            val wasRunning = process === child && launch?.child !== child
            if (wasRunning) process = null
            wasRunning
        }
        if (!unexpected) return // deliberate stop — not a crash.
        runCatching { pidFile.delete() }
        UiLog.w("$logName: core exited unexpectedly ($exitCode)${if (logCoreOutput) ": ${output.lastLines()}" else ""}")
        onUnexpectedExit?.invoke(exitCode, output.lastLines())
    }

    private companion object {
        /** The launch contract: config over stdin, assets via [ASSET_ENV]. `-c stdin:` keeps the
         *  config off argv. */
        fun newProcessBuilder(binary: File, assetDir: File): ProcessBuilder {
            val builder = ProcessBuilder(binary.absolutePath, "run", "-c", "stdin:", "-format", "json")
                .directory(binary.parentFile)
                .redirectErrorStream(true)
            builder.environment()[ASSET_ENV] = assetDir.absolutePath
            return builder
        }

        /**
         * Write the config to the core's stdin and close it. A failure is only logged; the start
         * wait then reports what became of the core.
         */
        fun writeConfig(child: Process, configJson: String, logName: String) {
            // `use` closes stdin after the write, which gives the core the end of its config.
            runCatching { child.outputStream.use { it.write(configJson.toByteArray(Charsets.UTF_8)) } }
                .onFailure { UiLog.w("$logName: could not hand the config to the core: ${it.message}") }
        }

        /** The launch did not complete within the wait: either the OS never returned the child,
         *  or the child did not take its config. */
        fun spawnStall(attempt: CoreLaunch, waitedMillis: Long): CoreStallException {
            // A child is set only once the OS returned one, so a set child means the stall was in
            // the config write.
            val where = if (attempt.child == null) "the OS did not start the core" else "the core did not take its config"
            return CoreStallException(
                CoreStallException.Stage.SPAWN,
                "$where within ${waitedMillis}ms — security software may be holding it",
                clipped = waitedMillis < SPAWN_TIMEOUT_MS,
            )
        }

        /** Classify a launch the OS refused. Both supported desktop platforms encode the cause in
         *  the message Java surfaces (`error=…`); a missing image is recognisable from the code or
         *  from the file no longer being there, and anything else is a kill or a refusal. */
        fun launchFailure(error: Throwable, binary: File): CoreLaunchException {
            val message = error.message ?: error.javaClass.name
            // For example, a message containing `error=2` yields code 2, which is missing on both
            // platforms. `error=5` reads as blocked.
            val code = OS_ERROR_CODE.find(message)?.groupValues?.get(1)?.toIntOrNull()
            val missing = (code != null && code in if (DesktopOs.isWindows) WINDOWS_MISSING_CODES else POSIX_MISSING_CODES) ||
                !binary.isFile
            return CoreLaunchException(
                kind = if (missing) EngineBlockKind.MISSING else EngineBlockKind.BLOCKED,
                osErrorCode = code,
                message = message,
            )
        }

        /** The core did not report a start in time. A child still alive names a readiness stall;
         *  a dead one with no output was killed on launch, otherwise it exited with its output. */
        fun notReadyFailure(child: Process, waitedMillis: Long, output: CoreOutput): IOException {
            if (child.isAlive) {
                return CoreStallException(
                    CoreStallException.Stage.SILENT,
                    "the core did not report a start in ${waitedMillis}ms: ${output.lastLines()}",
                    clipped = waitedMillis < START_TIMEOUT_MS,
                )
            }
            // The child is dead here, but `exitValue` is still guarded in case it has not been
            // reaped.
            val code = runCatching { child.exitValue() }.getOrNull()
            val exit = code?.let { "exit $it" } ?: "exit ?"
            // No output means the child died before printing anything. That is treated as a block
            // rather than a core error.
            return if (output.isEmpty()) {
                CoreLaunchException(
                    EngineBlockKind.BLOCKED,
                    osErrorCode = code,
                    message = "the core was killed on launch with no output ($exit)",
                )
            } else {
                XrayStartException("the core exited ($exit): ${output.lastLines()}")
            }
        }

        /**
         * Whether [handle] is a live process of one of our owned executables, started at or after
         * [pidWrittenAt] (minus a generous clock-skew slack). The executable match alone is not
         * enough — the OS reuses PIDs, so a process started well before the PID file was written
         * cannot be the one it recorded.
         */
        fun isOurCore(handle: ProcessHandle, pidWrittenAt: Long, ownedCorePaths: Set<String>): Boolean {
            val command = handle.info().command().orElse("")
            val canonicalCommand = runCatching { File(command).canonicalPath }.getOrNull() ?: command
            // Paths differ in case on a case-insensitive filesystem, so match accordingly there.
            val ours = ownedCorePaths.any { it.equals(canonicalCommand, ignoreCase = DesktopOs.isWindows) }
            // Example: with the PID file written at time T, a process started at T−30s still
            // matches, while one started at T−90s is vetoed.
            val startedAfterPidFile = handle.info().startInstant()
                .map { it.toEpochMilli() >= pidWrittenAt - PID_CLOCK_SLACK_MS }
                // If the start time is unknown, don't veto on it — fall back to the path match.
                .orElse(true)
            return ours && startedAfterPidFile
        }

        const val ASSET_ENV = "XRAY_LOCATION_ASSET"
        /** Bounds the spawn so one stalled launch cannot own the connect forever. */
        const val SPAWN_TIMEOUT_MS = 15_000L
        /** Bounds the wait for xray's ready line once the child is handed its config. */
        const val START_TIMEOUT_MS = 10_000L
        const val STOP_TIMEOUT_MS = 3_000L
        /** Tolerated clock skew between PID-file write time and process start time. */
        const val PID_CLOCK_SLACK_MS = 60_000L
        /**
         * For example, this matches `error=2, No such file or directory` and captures 2.
         */
        val OS_ERROR_CODE = Regex("""error=(\d+)""")
        /** Windows `CreateProcess`: 2 = file not found, 3 = path not found. */
        val WINDOWS_MISSING_CODES = setOf(2, 3)
        /** POSIX: only 2 (no such file) is a missing binary; every other refusal reads as
         *  blocked. */
        val POSIX_MISSING_CODES = setOf(2)
        /** Xray announces its start on the line reporting the running version —
         *  `Xray <version> started`. */
        val STARTED_LINE = Regex("""Xray \S+ started""")
    }
}
