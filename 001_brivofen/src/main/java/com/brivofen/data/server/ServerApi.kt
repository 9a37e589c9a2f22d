/*
 * The backend's server endpoints: the catalogue, the per-connect server config and its release,
 * the whitelist-network leg configs, and multi-hop route allocation. Bodies are JSON; a refusal
 * comes back as a non-2xx status with `{"error": code}`, which [ServerApi] maps to [AppError].
 */
package com.brivofen.data.server

import com.brivofen.core.error.AppError
import com.brivofen.core.error.toAppError
import com.brivofen.data.VpnServer
import io.ktor.client.HttpClient
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.encodeURLPathPart
import io.ktor.http.isSuccess
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.contentOrNull

/** DNS servers for the tunnel: IP addresses or DNS-over-HTTPS URLs, in order of preference. */
@Serializable
data class DnsOptions(val servers: List<String>)

/**
 * How to dial one server on one protocol, as the backend hands it out. Fields a protocol doesn't
 * use stay null.
 */
@Serializable
data class ConnectionConfig(
    /** `vless` (Xray), `hysteria2`, `xdrive`, `masque`. */
    val protocol: String,
    val host: String? = null,
    @SerialName("ip_address") val ipAddress: String? = null,
    val port: Int,
    val uuid: String? = null,
    val flow: String? = null,
    /** `reality`, `tls` or `none`. */
    val security: String? = null,
    val sni: String? = null,
    @SerialName("public_key") val publicKey: String? = null,
    @SerialName("short_id") val shortId: String? = null,
    val fingerprint: String? = null,
    /** `tcp`, `ws`, `grpc` or `xhttp`. */
    val transport: String? = null,
    val path: String? = null,
    val password: String? = null,
    val insecure: Boolean = false,
    @SerialName("dns") val dnsOptions: DnsOptions? = null,
) {
    /** The address to dial: the host name, else the IP address. */
    val effectiveHost: String?
        get() = host?.takeIf { it.isNotBlank() } ?: ipAddress
}

/** A server config handed out for one connect; [connection] is absent when the server can't be dialled. */
@Serializable
data class ServerConfigData(
    @SerialName("server_id") val serverId: String,
    val connection: ConnectionConfig? = null,
)

/** One hop of an allocated multi-hop route. */
@Serializable
data class MultiHopLeg(
    @SerialName("server_id") val serverId: String,
    @SerialName("country_code") val countryCode: String,
    val connection: ConnectionConfig,
)

/** A multi-hop route the backend allocated: traffic enters at [entry] and leaves at [exit]. */
@Serializable
data class MultiHopConnectResponse(
    @SerialName("route_id") val routeId: String,
    val entry: MultiHopLeg,
    val exit: MultiHopLeg,
)

/** One country offered for multi-hop, [locked] when this account may not use it. */
@Serializable
data class CountryAvailability(
    @SerialName("country_code") val countryCode: String,
    val country: String,
    val locked: Boolean = false,
) {
    fun isLockedForCaller(): Boolean = locked
}

/** A catalogue row as the backend sends it. */
@Serializable
internal data class ServerDto(
    val id: String,
    val country: String,
    val city: String,
    @SerialName("country_code") val countryCode: String,
    val lat: Double,
    val lon: Double,
    val tier: String,
    val load: Int = 0,
    @SerialName("is_active") val isActive: Boolean = true,
    val locked: Boolean = false,
    val host: String? = null,
    @SerialName("ip_address") val ipAddress: String? = null,
    @SerialName("is_whitelist") val isWhitelist: Boolean = false,
    @SerialName("serves_masque") val servesMasque: Boolean = false,
    @SerialName("serves_whitelist_bypass") val servesWhitelistBypass: Boolean = false,
    @SerialName("serves_xdrive") val servesXdrive: Boolean = false,
    @SerialName("serves_free_xdrive") val servesFreeXdrive: Boolean = false,
) {
    fun toServer() = VpnServer(
        id = id, country = country, city = city, countryCode = countryCode, lat = lat, lon = lon,
        tier = if (tier.equals("free", ignoreCase = true)) ServerTier.FREE else ServerTier.PREMIUM,
        load = load, isActive = isActive, locked = locked, host = host, ipAddress = ipAddress,
        isWhitelist = isWhitelist, servesMasque = servesMasque, servesWhitelistBypass = servesWhitelistBypass,
        servesXdrive = servesXdrive, servesFreeXdrive = servesFreeXdrive,
    )
}

@Serializable
internal data class ServerCatalogueDto(val servers: List<ServerDto>)

@Serializable
private data class CountriesDto(val countries: List<CountryAvailability>)

internal val serverJson = Json { ignoreUnknownKeys = true; explicitNulls = false }

/** The server endpoints under [baseUrl], over [client] (which adds the account's bearer token). */
class ServerApi(private val client: HttpClient, baseUrl: String) {

    private val base = baseUrl.trimEnd('/') + "/api/v1"

    internal suspend fun catalogue(): List<ServerDto> =
        serverJson.decodeFromString<ServerCatalogueDto>(checked(client.get("$base/servers"))).servers

    suspend fun serverConfig(serverId: String, protocol: String): ServerConfigData =
        post("servers/${serverId.encodeURLPathPart()}/config", protocol)

    /** A server's key for the real-delay probes; unlike [serverConfig] it holds no slot. */
    suspend fun probeKey(serverId: String): ServerConfigData =
        post("servers/${serverId.encodeURLPathPart()}/probe-key", null)

    suspend fun releaseConfig() {
        checked(client.post("$base/servers/config/release"))
    }

    suspend fun whitelistBypassConfig(nodeId: String): ServerConfigData =
        post("whitelist-bypass/${nodeId.encodeURLPathPart()}/config", null)

    suspend fun xdriveConfig(nodeId: String): ServerConfigData =
        post("xdrive/${nodeId.encodeURLPathPart()}/config", null)

    suspend fun masqueConfig(serverId: String): ServerConfigData =
        post("servers/${serverId.encodeURLPathPart()}/config", "masque")

    suspend fun multiHopCountries(): List<CountryAvailability> =
        serverJson.decodeFromString<CountriesDto>(checked(client.get("$base/multihop/countries"))).countries

    suspend fun multiHopConnect(entryCountry: String, exitCountry: String, protocol: String): MultiHopConnectResponse {
        val body = buildJsonObject {
            put("entry_country", entryCountry)
            put("exit_country", exitCountry)
            put("protocol", protocol)
        }
        return serverJson.decodeFromString(checked(postJson("$base/multihop/routes", body.toString())))
    }

    suspend fun multiHopDisconnect(routeId: String) {
        checked(client.delete("$base/multihop/routes/${routeId.encodeURLPathPart()}"))
    }

    private suspend fun post(path: String, protocol: String?): ServerConfigData {
        val body = buildJsonObject { if (protocol != null) put("protocol", protocol) }
        return serverJson.decodeFromString(checked(postJson("$base/$path", body.toString())))
    }

    private suspend fun postJson(url: String, body: String): HttpResponse = client.post(url) {
        contentType(ContentType.Application.Json)
        setBody(body)
    }

    /** The body of a 2xx answer; any other answer throws the [AppError] its code names. */
    private suspend fun checked(response: HttpResponse): String {
        val text = response.bodyAsText()
        if (response.status.isSuccess()) return text
        throw refusalOf(response.status.value, text)
    }
}

/** The [AppError] a refused server request stands for. */
internal fun refusalOf(status: Int, body: String): AppError {
    val fields = runCatching { serverJson.parseToJsonElement(body).jsonObject }.getOrNull()
    val code = fields?.get("error")?.jsonPrimitive?.contentOrNull
    fun long(name: String) = fields?.get(name)?.jsonPrimitive?.longOrNull
    return when (code) {
        "premium_required" -> AppError.Vpn.PremiumRequired()
        "server_unavailable", "server_not_found" -> AppError.Vpn.ServerUnavailable
        "free_servers_busy" -> AppError.Vpn.FreeServersBusy
        "device_revoked" -> AppError.Vpn.DeviceRevoked
        "invalid_device_id" -> AppError.Vpn.InvalidDeviceId
        "update_required" -> AppError.Vpn.UpdateRequired
        "masque_not_offered" -> AppError.Vpn.MasqueNotOffered
        "whitelist_quota_exceeded" -> AppError.Vpn.WhitelistQuotaExceeded(
            long("limit_bytes"), long("resets_at"), fields?.get("plan")?.jsonPrimitive?.contentOrNull,
        )
        else -> if (status == 401) AppError.Auth.Unauthorized else AppError.Network.ServerError(status)
    }
}

/** Runs a request, naming any failure as an [AppError]; cancellation passes through. */
internal suspend fun <T> serverCall(block: suspend () -> T): Result<T> = try {
    Result.success(block())
} catch (e: kotlin.coroutines.cancellation.CancellationException) {
    throw e
} catch (e: Throwable) {
    Result.failure(e.toAppError())
}
