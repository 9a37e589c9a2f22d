/*
 * Runs the desktop core process for real-delay checks by delegating each RealDelayEngine call to
 * one XrayProcess. Start and stop take the same mutex and run on the IO dispatcher. A failed start
 * is returned as a classified EngineStart rather than thrown. Credentials and loopback ports come
 * from shared JVM helpers, and no socket protection is requested.
 */
package com.brivofen.ui.platform.tunnel

import com.brivofen.data.realdelay.EngineStart
import com.brivofen.data.realdelay.EngineStop
import com.brivofen.data.realdelay.ProxyCredentials
import com.brivofen.data.realdelay.RealDelayEngine
import com.brivofen.data.realdelay.classifyCoreStart
import com.brivofen.data.realdelay.newProxyCredentials
import com.brivofen.data.realdelay.reserveJvmLoopbackPorts
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Desktop real-delay engine backed by an [XrayProcess]. A shutdown hook
 * stops the process so it never sits orphaned after JVM exit.
 */
class DesktopRealDelayEngine(
    private val process: XrayProcess,
    private val log: (String) -> Unit,
) : RealDelayEngine {

    /**
     * Shared by start and stop so that a stop cannot interleave with a start of the same process.
     */
    private val lock = Mutex()

    init {
        Runtime.getRuntime().addShutdownHook(Thread({ process.stop() }, "ping-core-shutdown"))
    }

    override fun protectionRequired(): Boolean = false

    override fun newCredentials(): ProxyCredentials = newProxyCredentials()

    override fun reserveLoopbackPorts(count: Int): List<Int> = reserveJvmLoopbackPorts(count)

    override suspend fun start(configJson: String, protectRequired: Boolean): EngineStart = lock.withLock {
        withContext(Dispatchers.IO) {
            // Any exception from process.start is mapped through classify instead of propagating
            // to the caller.
            runCatching { process.start(configJson) }
                .fold(onSuccess = { EngineStart.Ok }, onFailure = ::classify)
        }
    }

    /**
     * NonCancellable lets a cancelled caller still acquire the lock and finish stopping the
     * process.
     */
    override suspend fun stop(): EngineStop = withContext(NonCancellable + Dispatchers.IO) {
        lock.withLock {
            // Read before stop() so the result reflects the state prior to stopping.
            val wasRunning = process.isRunning()
            process.stop()
            EngineStop(0, wasRunning)
        }
    }

    /** Nothing to release. */
    override fun release() = Unit

    /**
     * Null messages or class names are passed as empty strings.
     */
    private fun classify(err: Throwable): EngineStart =
        classifyCoreStart(err.message.orEmpty(), log, err::class.simpleName.orEmpty())
}
