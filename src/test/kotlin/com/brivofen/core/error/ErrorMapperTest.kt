/*
 * Checks how toAppError sorts failures. Typed AppError values come back as the same instance,
 * socket and coroutine timeouts map to Network.Timeout, other IO failures map to NoConnection, and
 * anything else maps to Unknown with its message kept. The second test drives a real Ktor OkHttp
 * client against a local JDK HttpServer, so HTTP statuses are mapped from the exceptions the
 * client really throws.
 */
package com.brivofen.core.error

import com.sun.net.httpserver.HttpServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.request.get
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import java.io.IOException
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertSame

class ErrorMapperTest {

    @Test
    fun typedErrorsPassThroughAndTimeoutsWinOverOtherIoFailures() {
        val refusal = AppError.Vpn.WhitelistQuotaExceeded(limitBytes = 100L, plan = "free")
        // The cast sends the call through the general Throwable extension, and assertSame demands
        // the very same object back, not an equal copy.
        assertSame(refusal, (refusal as Throwable).toAppError())

        // SocketTimeoutException is an IOException too: it must still read as a timeout.
        assertSame(AppError.Network.Timeout, SocketTimeoutException("read timed out").toAppError())
        // withTimeout(1) around a one-second delay always expires, so runCatching yields the
        // coroutine timeout exception, which is not an IOException.
        val coroutineTimeout = runBlocking { runCatching { withTimeout(1) { delay(1_000) } }.exceptionOrNull()!! }
        assertSame(AppError.Network.Timeout, coroutineTimeout.toAppError())
        assertSame(AppError.Network.NoConnection, UnknownHostException("api.example").toAppError())
        assertSame(AppError.Network.NoConnection, IOException("connection reset").toAppError())

        val unknown = assertIs<AppError.Unknown>(IllegalStateException("boom").toAppError())
        assertEquals("boom", unknown.message)
    }

    @Test
    fun httpStatusesFromARealClientMapToTheirCases() {
        // Port 0 lets the system pick a free port, which is read back later through
        // server.address.port.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            val status = exchange.requestURI.path.trim('/').toInt()
            if (status == 429) exchange.responseHeaders.add("Retry-After", "30")
            exchange.sendResponseHeaders(status, -1)
            exchange.close()
        }
        server.start()
        // expectSuccess = true makes the client throw on non-2xx replies, which gives failureFor
        // an exception to map.
        val client = HttpClient(OkHttp) { expectSuccess = true }
        try {
            fun failureFor(status: Int): AppError = runBlocking {
                runCatching { client.get("http://127.0.0.1:${server.address.port}/$status") }
                    .exceptionOrNull()!!
                    .toAppError()
            }
            assertSame(AppError.Auth.Unauthorized, failureFor(401))
            // RateLimited(30) shows that the Retry-After value of 30 is carried into the error.
            assertEquals(AppError.Network.RateLimited(30), failureFor(429))
            assertEquals(AppError.Network.ServerError(503), failureFor(503))
        } finally {
            client.close()
            server.stop(0)
        }
    }
}
