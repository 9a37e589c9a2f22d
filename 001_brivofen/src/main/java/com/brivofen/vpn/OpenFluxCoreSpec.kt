package com.brivofen.vpn

import com.brivofen.data.openflux.OpenFluxChannel
import com.brivofen.data.openflux.OpenFluxTransport
import java.net.InetAddress
import java.net.ServerSocket
import java.net.URI
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

/**
 * How to run the WebSocket core for one channel: it listens as a SOCKS proxy on
 * 127.0.0.1:[socksPort] and reaches the node over [transports] with [secret].
 */
@Serializable
data class OpenFluxCoreSpec(
    val serverId: String,
    val secret: String,
    val transports: List<OpenFluxTransport>,
    val socksPort: Int,
) {
    /** The core's `client.conf`, naming the key and cookie files; `null` without a transport. */
    fun config(keyFile: String, cookieFile: String): String? {
        if (transports.isEmpty()) return null
        return buildString {
            appendLine("listen = 127.0.0.1:$socksPort")
            appendLine("key_file = $keyFile")
            appendLine("cookie_file = $cookieFile")
            transports.forEach { appendLine("transport = ${it.type} ${it.url}") }
        }
    }

    /** The carrier hosts the core talks to, which must not be routed into the tunnel. */
    fun carrierRoute(): List<String> = transports.mapNotNull { runCatching { URI(it.url).host }.getOrNull() }.distinct()

    /** [configJson] carrying this spec under `openflux`, for [extract] to split off again. */
    fun embedIn(configJson: String): String =
        JsonObject(json.parseToJsonElement(configJson).jsonObject + (KEY to json.encodeToJsonElement(serializer(), this))).toString()

    companion object {
        private const val KEY = "openflux"
        private val json = Json { ignoreUnknownKeys = true }

        /** The spec of [channel] on a free loopback port; `null` when it has no transport. */
        fun from(channel: OpenFluxChannel): OpenFluxCoreSpec? {
            if (channel.transports.isEmpty()) return null
            val port = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
            return OpenFluxCoreSpec(channel.serverId, channel.secret, channel.transports, port)
        }

        /**
         * Splits a config into the core's own part and the spec a WebSocket relay config carries
         * under `openflux`, if any.
         */
        fun extract(configJson: String): Pair<String, OpenFluxCoreSpec?> {
            val root = runCatching { json.parseToJsonElement(configJson).jsonObject }.getOrNull()
            val embedded = root?.get(KEY) ?: return configJson to null
            val spec = runCatching { json.decodeFromJsonElement(serializer(), embedded) }.getOrNull()
            return JsonObject(root - KEY).toString() to spec
        }
    }
}
