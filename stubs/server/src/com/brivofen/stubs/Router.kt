/*
 * The stand-in's small HTTP router: method + path pattern (`{name}` segments) to a handler, JSON in
 * and out with kotlinx.serialization.
 */
package com.brivofen.stubs

import com.sun.net.httpserver.HttpExchange
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import java.net.URLDecoder

class Request(val exchange: HttpExchange, val params: Map<String, String>) {
    val method: String get() = exchange.requestMethod
    val query: Map<String, String> = parseQuery(exchange.requestURI.rawQuery)
    val body: String by lazy { exchange.requestBody.readBytes().decodeToString() }
    fun json(): JsonObject = if (body.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(body).jsonObject
    fun header(name: String): String? = exchange.requestHeaders.getFirst(name)
    val bearer: String? get() = header("Authorization")?.removePrefix("Bearer ")?.trim()
}

class Response(
    val status: Int,
    val body: String,
    val contentType: String = "application/json",
    val headers: Map<String, String> = emptyMap(),
)

fun json(element: JsonElement, status: Int = 200) = Response(status, element.toString())
fun error(status: Int, code: String, message: String = code) = json(
    buildJsonObject { put("error", code); put("message", message) }, status,
)
fun html(body: String, status: Int = 200) = Response(status, body, "text/html; charset=utf-8")
fun redirect(location: String) = Response(302, "", "text/plain", mapOf("Location" to location))

class Router {
    private class Route(val method: String, val segments: List<String>, val handler: (Request) -> Response)
    private val routes = mutableListOf<Route>()

    fun route(method: String, path: String, handler: (Request) -> Response) {
        routes += Route(method, path.trim('/').split('/'), handler)
    }
    fun get(path: String, handler: (Request) -> Response) = route("GET", path, handler)
    fun post(path: String, handler: (Request) -> Response) = route("POST", path, handler)
    fun put(path: String, handler: (Request) -> Response) = route("PUT", path, handler)
    fun patch(path: String, handler: (Request) -> Response) = route("PATCH", path, handler)
    fun delete(path: String, handler: (Request) -> Response) = route("DELETE", path, handler)

    fun handle(exchange: HttpExchange) {
        val parts = exchange.requestURI.rawPath.trim('/').split('/')
        val response = try {
            routes.firstNotNullOfOrNull { route -> match(route, exchange.requestMethod, parts)?.let { route to it } }
                ?.let { (route, params) -> route.handler(Request(exchange, params)) }
                ?: error(404, "not_found", "${exchange.requestMethod} ${exchange.requestURI.rawPath}")
        } catch (e: Exception) {
            error(400, "bad_request", e.message ?: e.toString())
        }
        val bytes = response.body.encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", response.contentType)
        response.headers.forEach { (k, v) -> exchange.responseHeaders.add(k, v) }
        exchange.sendResponseHeaders(response.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun match(route: Route, method: String, parts: List<String>): Map<String, String>? {
        if (route.method != method || route.segments.size != parts.size) return null
        val params = mutableMapOf<String, String>()
        for ((pattern, part) in route.segments.zip(parts)) {
            if (pattern.startsWith("{") && pattern.endsWith("}")) {
                params[pattern.substring(1, pattern.length - 1)] = URLDecoder.decode(part, Charsets.UTF_8)
            } else if (pattern != part) return null
        }
        return params
    }
}

private fun parseQuery(raw: String?): Map<String, String> =
    raw.orEmpty().split('&').filter { it.isNotEmpty() }.associate {
        val (k, v) = (it.split('=', limit = 2) + "").take(2)
        URLDecoder.decode(k, Charsets.UTF_8) to URLDecoder.decode(v, Charsets.UTF_8)
    }
