package com.brivofen.data.network.probe

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.net.InetSocketAddress
import java.net.Socket

/** Measures how long a server takes to accept a connection (the server list's ping figure). */
interface LatencyProbe {
    /** The TCP connect time to [host]:[port] in milliseconds, or null when it fails or times out. */
    suspend fun probe(host: String, port: Int, timeoutMillis: Int = DEFAULT_TIMEOUT_MILLIS): Long?

    companion object {
        const val DEFAULT_TIMEOUT_MILLIS = 3_000
    }
}

/** A plain TCP connect from this machine (the handshake time; name resolution not counted). */
class JvmLatencyProbe : LatencyProbe {
    override suspend fun probe(host: String, port: Int, timeoutMillis: Int): Long? = withContext(Dispatchers.IO) {
        runCatching {
            val address = InetSocketAddress(host, port)
            if (address.isUnresolved) return@runCatching null
            Socket().use { socket ->
                val start = System.nanoTime()
                socket.connect(address, timeoutMillis)
                (System.nanoTime() - start) / 1_000_000
            }
        }.getOrNull()
    }
}
