/*
 * The app's Ktor clients for the backend API. They all run on the engine the caller hands over
 * (OkHttp with the app's proxy selector on desktop), send the device metadata headers, decode JSON
 * bodies, throw on non-2xx answers (so `toAppError` can name them) and have their requests moved
 * onto the API endpoint the [ApiEndpointResolver] currently uses. They differ only in the bearer
 * token: the authenticated client sends it when one is held, the guarded client refuses to send a
 * request without one, the public client never sends it.
 */
package com.brivofen.data.network.ktor

import com.brivofen.core.error.AppError
import com.brivofen.data.network.proxy.ApiEndpointResolver
import com.brivofen.data.network.s3bridge.S3BridgeTransport
import com.brivofen.util.DesktopOs
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine
import io.ktor.client.plugins.api.createClientPlugin
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.http.HttpHeaders
import io.ktor.http.takeFrom
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

/** The source of the bearer token the API clients send. */
interface BearerTokenSource {
    /** The current access token, or null when no session is held. */
    suspend fun bearerToken(): String?
}

/** What the clients tell the backend about this installation, on every request. */
interface DeviceMetadata {
    /** Stable id of this installation. */
    val deviceId: String
    val appVersion: String
    /** See [devicePlatform]. */
    val platform: String
    val osVersion: String
    /** The device's name as the user sees it in the device list. */
    val deviceName: String
}

/** The platform name the backend knows this desktop OS by. */
fun devicePlatform(os: DesktopOs): String = when (os) {
    DesktopOs.MAC -> "macos"
    DesktopOs.WINDOWS -> "windows"
    DesktopOs.OTHER -> "linux"
}

/** Lenient JSON for API bodies: fields the app doesn't know are skipped. */
internal val ApiJson = Json { ignoreUnknownKeys = true; explicitNulls = false }

/**
 * Sends the bearer token when one is held.
 *
 * [certificatePinningEnabled] is the callers' switch for pinning; the engine is shared and built
 * by the caller, and this build has no pin set, so every caller passes false. [s3Bridge] is the
 * optional alternative transport; see [S3BridgeTransport] (not in use here).
 */
fun createAuthenticatedHttpClient(
    engine: HttpClientEngine,
    endpointResolver: ApiEndpointResolver,
    tokenSource: BearerTokenSource,
    deviceMetadata: DeviceMetadata,
    certificatePinningEnabled: Boolean,
    s3Bridge: S3BridgeTransport? = null,
): HttpClient = apiClient(engine, endpointResolver, deviceMetadata, tokenSource, requireToken = false)

/** Like [createAuthenticatedHttpClient], but a request without a held token fails before it is sent. */
fun createGuardedHttpClient(
    engine: HttpClientEngine,
    endpointResolver: ApiEndpointResolver,
    tokenSource: BearerTokenSource,
    deviceMetadata: DeviceMetadata,
    certificatePinningEnabled: Boolean,
    s3Bridge: S3BridgeTransport? = null,
): HttpClient = apiClient(engine, endpointResolver, deviceMetadata, tokenSource, requireToken = true)

/** Sends the device metadata but never a bearer token (sign-in, account creation, public reads). */
fun createPublicHttpClient(
    engine: HttpClientEngine,
    endpointResolver: ApiEndpointResolver,
    deviceMetadata: DeviceMetadata,
    certificatePinningEnabled: Boolean,
    s3Bridge: S3BridgeTransport? = null,
): HttpClient = apiClient(engine, endpointResolver, deviceMetadata, tokenSource = null, requireToken = false)

/** The public client for the IP lookup, on its own (tunnel-routed) engine. */
fun createIpLookupHttpClient(
    engine: HttpClientEngine,
    endpointResolver: ApiEndpointResolver,
    deviceMetadata: DeviceMetadata,
    certificatePinningEnabled: Boolean,
): HttpClient = createPublicHttpClient(engine, endpointResolver, deviceMetadata, certificatePinningEnabled)

private fun apiClient(
    engine: HttpClientEngine,
    endpointResolver: ApiEndpointResolver,
    deviceMetadata: DeviceMetadata,
    tokenSource: BearerTokenSource?,
    requireToken: Boolean,
): HttpClient = HttpClient(engine) {
    expectSuccess = true
    install(ContentNegotiation) { json(ApiJson) }
    install(createClientPlugin("BrivoFenApi") {
        onRequest { request, _ ->
            // Requests are written against the configured base; the resolver moves them to the
            // endpoint in use (the same one unless a mirror took over).
            val original = request.url.buildString()
            val target = endpointResolver.rewrite(original)
            if (target != original) request.url.takeFrom(target)
            request.headers[HEADER_DEVICE_ID] = deviceMetadata.deviceId
            request.headers[HEADER_APP_VERSION] = deviceMetadata.appVersion
            request.headers[HEADER_PLATFORM] = deviceMetadata.platform
            request.headers[HttpHeaders.UserAgent] =
                "BrivoFen/${deviceMetadata.appVersion} (${deviceMetadata.platform} ${deviceMetadata.osVersion})"
            if (tokenSource != null) {
                val token = tokenSource.bearerToken()
                if (token.isNullOrBlank()) {
                    if (requireToken) throw AppError.Auth.Unauthorized
                } else {
                    request.headers[HttpHeaders.Authorization] = "Bearer $token"
                }
            }
        }
    })
}

private const val HEADER_DEVICE_ID = "X-Device-Id"
private const val HEADER_APP_VERSION = "X-App-Version"
private const val HEADER_PLATFORM = "X-Platform"
