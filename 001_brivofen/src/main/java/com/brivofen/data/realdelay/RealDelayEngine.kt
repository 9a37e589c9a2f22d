/*
 * The ping core the sweeper measures through: a second core with one local, password-protected
 * HTTP inbound per server, on loopback ports reserved for it.
 */
package com.brivofen.data.realdelay

import java.net.InetAddress
import java.net.ServerSocket
import java.security.SecureRandom
import java.util.Base64

/** How the servers' figures are shown: real delay, or the TCP handshake (also while real delay is unusable). */
enum class PingDisplayMode {
    TCP,
    REAL,
    TCP_FALLBACK,
}

/** One server's cell in the real-delay grid. */
sealed interface RealDelayCell {
    data class Value(val warmMs: Int) : RealDelayCell
    data object Pending : RealDelayCell
    data object Failed : RealDelayCell
    /** No key to dial it with. */
    data object Unavailable : RealDelayCell
    /** Not measured (its address is withheld); shown as an estimate. */
    data object Excluded : RealDelayCell
}

/** Who wants the figures: a screen showing them ([ACTIVE]) keeps sweeps coming; [PASSIVE] takes what there is. */
enum class RealDelayDemand {
    ACTIVE,
    PASSIVE,
}

/** The user and password of a ping core's inbounds. */
data class ProxyCredentials(val user: String, val password: String)

fun newProxyCredentials(): ProxyCredentials {
    val random = SecureRandom()
    fun token() = Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(12).also(random::nextBytes))
    return ProxyCredentials(token(), token())
}

/** [count] loopback ports free right now (bound and let go at once). */
fun reserveJvmLoopbackPorts(count: Int): List<Int> {
    val sockets = List(count) { ServerSocket(0, 1, InetAddress.getLoopbackAddress()) }
    return sockets.map { socket -> socket.localPort.also { socket.close() } }
}

sealed interface EngineStart {
    data object Ok : EngineStart

    /** The core did not start; [retryable] when a later start may succeed (a port race). */
    data class Failed(val reason: String, val retryable: Boolean) : EngineStart
}

/** A stop: the core's exit code, and whether it was still running when asked to stop. */
data class EngineStop(val exitCode: Int, val wasRunning: Boolean)

interface RealDelayEngine {
    /** Whether the core's sockets must be protected from the tunnel (not on the desktop). */
    fun protectionRequired(): Boolean
    fun newCredentials(): ProxyCredentials
    fun reserveLoopbackPorts(count: Int): List<Int>
    suspend fun start(configJson: String, protectRequired: Boolean): EngineStart
    suspend fun stop(): EngineStop
    fun release()
}

/** Names a failed core start: a port taken by another program may be free on the next try. */
fun classifyCoreStart(message: String, log: (String) -> Unit, className: String): EngineStart {
    val portRace = message.contains("address already in use", ignoreCase = true) ||
        message.contains("bind", ignoreCase = true)
    log("ping core did not start ($className): $message")
    return EngineStart.Failed(message.ifEmpty { className }, retryable = portRace)
}
