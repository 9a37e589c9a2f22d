package com.brivofen.data.network

import com.brivofen.core.error.AppError
import com.brivofen.data.network.ktor.BearerTokenSource
import com.brivofen.data.network.ktor.DeviceMetadata
import com.brivofen.data.network.ktor.createAuthenticatedHttpClient
import com.brivofen.data.network.ktor.createGuardedHttpClient
import com.brivofen.data.network.proxy.ApiEndpointCacheStore
import com.brivofen.data.network.proxy.ApiEndpointResolver
import com.brivofen.data.network.proxy.CountryProvider
import com.brivofen.data.network.proxy.EndpointCsv
import com.brivofen.data.network.proxy.EndpointDirectoryCacheStore
import com.brivofen.data.network.proxy.EndpointDirectoryFetcher
import com.brivofen.data.storage.DesktopPreferencesStore
import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicInteger
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlinx.coroutines.runBlocking

class EndpointResolutionTest {

    private val prefs = DesktopPreferencesStore(File(Files.createTempDirectory("endpoints").toFile(), "api_endpoint_cache.json"))
    private val client = HttpClient(OkHttp) { expectSuccess = false }
    private val servers = mutableListOf<HttpServer>()

    @AfterTest
    fun stop() {
        servers.forEach { it.stop(0) }
        client.close()
    }

    /** A local HTTP server answering [body] (404 when null) and counting its requests. */
    private fun server(hits: AtomicInteger = AtomicInteger(), body: () -> String? = { null }): String {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            hits.incrementAndGet()
            val bytes = body()?.encodeToByteArray()
            exchange.sendResponseHeaders(if (bytes == null) 404 else 200, bytes?.size?.toLong() ?: -1)
            bytes?.let { exchange.responseBody.use { out -> out.write(it) } }
            exchange.close()
        }
        server.start()
        servers += server
        return "http://127.0.0.1:${server.address.port}/"
    }

    private fun closedPortBase(): String = ServerSocket(0).use { "http://127.0.0.1:${it.localPort}/" }

    private fun resolver(apiBase: String, directoryCsv: String, probeCache: Boolean, forwarders: String = "") =
        ApiEndpointResolver(
            cache = ApiEndpointCacheStore(prefs, apiBase),
            directoryFetcher = EndpointDirectoryFetcher(client, directoryCsv, "", EndpointDirectoryCacheStore(prefs, apiBase)),
            probeClient = client,
            countryProvider = object : CountryProvider { override fun isoCountry() = "DE" },
            onDeviceApiNoProxy = apiBase,
            onDeviceWebBase = "http://127.0.0.1:3000/",
            probeCacheEnabled = probeCache,
            bootstrapForwarders = EndpointCsv.parse(forwarders),
        )

    @Test
    fun `the endpoint CSV keeps http(s) URLs in order, trimmed, once`() {
        assertEquals(
            listOf("https://a.example", "http://b.example:8080/api", "https://c.example"),
            EndpointCsv.parse(" https://a.example/ ,http://b.example:8080/api/\n\nftp://x, not a url,https://a.example,\r\nhttps://c.example"),
        )
        assertEquals(emptyList(), EndpointCsv.parse(""))
    }

    @Test
    fun `with nothing configured or cached, the configured base is used without a request`() = runBlocking {
        val hits = AtomicInteger()
        val apiBase = server(hits)
        val resolver = resolver(apiBase, directoryCsv = "", probeCache = true)

        assertEquals(apiBase, resolver.resolve())
        assertEquals("${apiBase}v1/servers", resolver.rewrite("${apiBase}v1/servers"))
        assertEquals("http://127.0.0.1:3000/", resolver.resolveWebBaseUrl())
        assertEquals(0, hits.get())
    }

    @Test
    fun `an unreachable base falls over to the directory's endpoint, cached for the next run`() = runBlocking {
        val apiBase = closedPortBase()
        val mirror = server()
        val directoryHits = AtomicInteger()
        val directory = server(directoryHits) { "${mirror.trimEnd('/')},${closedPortBase()}" }

        val first = resolver(apiBase, directoryCsv = "${directory}endpoints.csv", probeCache = true)
        assertEquals(mirror, first.resolve())
        assertEquals("${mirror}v1/working-set?x=1", first.rewrite("${apiBase}v1/working-set?x=1"))
        assertEquals("${mirror}referral/abc", first.mirrorWebLink("http://127.0.0.1:3000/referral/abc"))
        assertEquals(1, directoryHits.get())

        // The next run reuses the cached endpoint while it is fresh: no directory read.
        assertEquals(mirror, resolver(apiBase, "${directory}endpoints.csv", probeCache = true).resolve())
        assertEquals(1, directoryHits.get())

        // Nothing answers: back to the configured base.
        servers.forEach { it.stop(0) }
        val last = resolver(apiBase, "${directory}endpoints.csv", probeCache = false, forwarders = closedPortBase())
        assertEquals(apiBase, last.resolve())
        assertEquals("${apiBase}v1/x", last.rewrite("${apiBase}v1/x"))
    }

    @Test
    fun `the API clients send their requests to the resolved endpoint, the guarded one only with a token`() = runBlocking {
        val apiBase = closedPortBase()
        val mirrorHits = AtomicInteger()
        var seenAuthorization: String? = null
        val mirror = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                mirrorHits.incrementAndGet()
                seenAuthorization = exchange.requestHeaders.getFirst("Authorization")
                val bytes = exchange.requestURI.path.encodeToByteArray()
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }.also { servers += it }
        val mirrorBase = "http://127.0.0.1:${mirror.address.port}/"
        val resolver = resolver(apiBase, directoryCsv = "", probeCache = false, forwarders = mirrorBase)
        assertEquals(mirrorBase, resolver.resolve())
        val probes = mirrorHits.get()

        var token: String? = "session-1"
        val tokens = object : BearerTokenSource { override suspend fun bearerToken() = token }
        val metadata = object : DeviceMetadata {
            override val deviceId = "device-1"
            override val appVersion = "1.0"
            override val platform = "linux"
            override val osVersion = "6.1"
            override val deviceName = "test"
        }
        val authenticated = createAuthenticatedHttpClient(OkHttp.create(), resolver, tokens, metadata, false)
        val guarded = createGuardedHttpClient(OkHttp.create(), resolver, tokens, metadata, false)

        assertEquals("/v1/devices", authenticated.get("${apiBase}v1/devices").bodyAsText())
        assertEquals("Bearer session-1", seenAuthorization)

        token = null
        authenticated.get("${apiBase}v1/devices")
        assertEquals(null, seenAuthorization)
        assertFailsWith<AppError.Auth.Unauthorized> { guarded.get("${apiBase}v1/referral") }
        // The guarded request never left the app.
        assertEquals(probes + 2, mirrorHits.get())
    }
}
