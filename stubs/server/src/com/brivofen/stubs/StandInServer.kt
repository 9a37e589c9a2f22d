/*
 * Stand-in for the BrivoFen backend API and website, for local runs and tests: the real service
 * can't be had here. It keeps everything in memory and does the work its routes promise (accounts,
 * tokens, devices, servers, billing state ...). Each area adds its routes in a file of its own, as an
 * extension `fun StandInServer.xxxRoutes()` called from `init` below.
 *
 * Start: `mvn -q -Dkotlin.compiler.daemon=false test-compile exec:java -Dexec.classpathScope=test \
 *   -Dmain.class=com.brivofen.stubs.StandInServerKt` (API on 127.0.0.1:8080, web on :3000, as
 * DesktopAppConfig's `local` environment expects). Tests create `StandInServer(0, 0)` in-process.
 */
package com.brivofen.stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.Executors

class StandInServer(apiPort: Int = 8080, webPort: Int = 3000) : AutoCloseable {
    val state = StandInState()
    val api = Router()
    val web = Router()

    private val apiServer = HttpServer.create(InetSocketAddress("127.0.0.1", apiPort), 0)
    private val webServer = HttpServer.create(InetSocketAddress("127.0.0.1", webPort), 0)

    val apiBaseUrl: String get() = "http://127.0.0.1:${apiServer.address.port}/"
    val webBaseUrl: String get() = "http://127.0.0.1:${webServer.address.port}/"

    init {
        // Each area registers its routes here.
        webAuthPages(accountRoutes())
        workingSetRoutes()
        billingRoutes()
        trialRoutes()
        referralRoutes()
        whitelistRoutes()
        serverRoutes()
        openFluxRoutes()
    }

    fun start(): StandInServer {
        for ((server, router) in listOf(apiServer to api, webServer to web)) {
            server.createContext("/") { exchange -> router.handle(exchange) }
            server.executor = Executors.newCachedThreadPool()
            server.start()
        }
        return this
    }

    override fun close() {
        apiServer.stop(0)
        webServer.stop(0)
    }
}

fun main() {
    val server = StandInServer().start()
    println("stand-in API at ${server.apiBaseUrl}, web at ${server.webBaseUrl}")
}
