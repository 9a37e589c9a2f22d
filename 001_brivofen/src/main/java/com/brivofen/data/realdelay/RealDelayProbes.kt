/*
 * The pieces of one real-delay measurement: the server's key, an HTTP client through the ping
 * core's inbound for that server, and the timed requests.
 */
package com.brivofen.data.realdelay

import com.brivofen.data.auth.TokenManager
import com.brivofen.data.server.ConnectionConfig
import com.brivofen.data.server.ServerRepository
import java.io.IOException
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Proxy
import java.util.concurrent.TimeUnit
import kotlin.time.TimeSource
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Credentials
import okhttp3.OkHttpClient
import okhttp3.Request

/** The account the server keys belong to, or `null` while signed out. */
fun serverKeyOwner(tokenManager: TokenManager): String? =
    tokenManager.ownerUserId.value.takeIf { tokenManager.isLoggedIn.value && it != 0L }?.toString()

/** A server's key: the cached one, else one fetched from the backend (and cached). */
class ProbeKeyFetcher(
    private val servers: ServerRepository,
    private val keyCache: ServerKeyCache,
    private val log: (String) -> Unit = {},
) {
    suspend fun keyFor(serverId: String): ConnectionConfig? {
        keyCache.get(serverId)?.let { return it }
        val fetched = servers.getProbeKey(serverId)
            .onFailure { log("probe key for $serverId: ${it.message ?: it::class.simpleName}") }
            .getOrNull()?.connection ?: return null
        keyCache.put(serverId, fetched)
        return fetched
    }
}

/** HTTP clients that go through one of the ping core's inbounds. */
class OkHttpProxiedHttpFactory(private val timeoutMillis: Long = 8_000) {
    private val base = OkHttpClient.Builder()
        .connectTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .readTimeout(timeoutMillis, TimeUnit.MILLISECONDS)
        .retryOnConnectionFailure(false)
        .build()

    fun through(port: Int, credentials: ProxyCredentials): OkHttpClient = base.newBuilder()
        .proxy(Proxy(Proxy.Type.HTTP, InetSocketAddress("127.0.0.1", port)))
        .proxyAuthenticator { _, response ->
            response.request.newBuilder()
                .header("Proxy-Authorization", Credentials.basic(credentials.user, credentials.password))
                .build()
        }
        .build()
}

/**
 * Times requests through a tunnel: a first request opens the connection (cold), a second one on the
 * same connection gives the warm figure. The fallback origin is tried when the first does not answer.
 */
class RealDelayMeasurer(
    private val origins: List<String> = listOf(
        "http://cp.cloudflare.com/generate_204",
        "http://connectivitycheck.gstatic.com/generate_204",
    ),
) {
    suspend fun measure(client: OkHttpClient): RealDelayOutcome = withContext(Dispatchers.IO) {
        var failure: RealDelayOutcome = RealDelayOutcome.Failed(RealDelayOutcome.FailureKind.CONNECT)
        for ((index, origin) in origins.withIndex()) {
            val outcome = try {
                val cold = status(client, origin)
                if (cold != 204) {
                    RealDelayOutcome.NonSuccess(cold)
                } else {
                    val start = TimeSource.Monotonic.markNow()
                    val warm = status(client, origin)
                    if (warm != 204) RealDelayOutcome.NonSuccess(warm)
                    else RealDelayOutcome.Measured(start.elapsedNow().inWholeMilliseconds.toInt(), usedFallback = index > 0)
                }
            } catch (e: IOException) {
                RealDelayOutcome.Failed(kindOf(e))
            }
            if (outcome !is RealDelayOutcome.Failed) return@withContext outcome
            failure = outcome
        }
        failure
    }

    private fun status(client: OkHttpClient, url: String): Int =
        client.newCall(Request.Builder().url(url).build()).execute().use { it.code }

    private fun kindOf(e: IOException) = when (e) {
        is ConnectException -> RealDelayOutcome.FailureKind.CONNECT
        is InterruptedIOException -> RealDelayOutcome.FailureKind.TIMEOUT
        else -> RealDelayOutcome.FailureKind.PROTOCOL
    }
}
