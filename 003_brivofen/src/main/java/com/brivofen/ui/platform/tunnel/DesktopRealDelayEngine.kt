/*
 * Runs the real-delay core as a local process behind one mutex, so a start and a stop never
 * overlap. Start launches XrayProcess on the IO dispatcher and maps any thrown failure through
 * classifyCoreStart. Stop always runs to completion, even when the caller is cancelled. A JVM
 * shutdown hook also stops the process when the app exits.
 */
package com.brivofen.ui.platform.tunnel

import com.brivofen.data.realdelay.EngineStart
import com.brivofen.data.realdelay.EngineStop
import com.brivofen.data.realdelay.RealDelayEngine
import com.brivofen.data.realdelay.classifyCoreStart
import com.brivofen.data.realdelay.newProxyCredentials
import com.brivofen.data.realdelay.reserveJvmLoopbackPorts
import com.brivofen.data.realdelay.ProxyCredentials
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The desktop [RealDelayEngine]: a mutex-serialized [XrayProcess].
 */
class DesktopRealDelayEngine(
    private val process: XrayProcess,
    private val log: (String) -> Unit,
) : RealDelayEngine {
    /**
     * Held by both start and stop. Kotlin's Mutex is not reentrant, so neither method may call the
     * other while holding it.
     */
    private val lock = Mutex()

    init {
        // Stop the core on JVM exit so it does not outlive the app.
        Runtime.getRuntime().addShutdownHook(Thread({ process.stop() }, "ping-core-shutdown"))
    }

    /**
     * Start ignores protectRequired, so no socket protection is ever requested.
     */
    override fun protectionRequired(): Boolean = false

    override fun newCredentials(): ProxyCredentials = newProxyCredentials()

    override fun reserveLoopbackPorts(count: Int): List<Int> = reserveJvmLoopbackPorts(count)

    /** Start the core with [configJson]. Serialized with [stop]. */
    override suspend fun start(configJson: String, protectRequired: Boolean): EngineStart = lock.withLock {
        withContext(Dispatchers.IO) {
            runCatching {
                process.start(configJson)
            }.fold(
                onSuccess = { EngineStart.Ok },
                onFailure = { failure -> classify(failure) },
            )
        }
    }

    /** Stop the core, reporting whether it was still running. Cancellation-immune. */
    override suspend fun stop(): EngineStop = withContext(NonCancellable + Dispatchers.IO) {
        // NonCancellable is applied before the lock is taken, so a cancelled caller still waits
        // for the lock and finishes the stop.
        lock.withLock {
            // Sampled before stop, so true means the core was still alive when it was asked to
            // stop. The first EngineStop field is always 0 here.
            val survived = process.isRunning
            process.stop()
            EngineStop(0, survived)
        }
    }

    override fun release() = Unit

    /**
     * A null message or an unnamed class is passed as an empty string.
     */
    private fun classify(error: Throwable): EngineStart =
        classifyCoreStart(error.message ?: "", log, error::class.simpleName ?: "")
}
