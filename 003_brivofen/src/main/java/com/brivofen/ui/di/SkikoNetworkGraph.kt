/*
 * Wires the authenticated, guarded and public Ktor clients and the auth-facing objects from the
 * platform ports. Property initializers run top to bottom, so each value may only use those
 * declared above it. The "auth_preferences" store is shared by the token manager and the S3
 * bridge, and the token manager feeds the device metadata and the bearer token source. All three
 * clients share one engine, endpoint resolver, device metadata and possibly null S3 bridge; only
 * the public client has no token source.
 */
package com.brivofen.ui.di

import com.brivofen.data.auth.AccountAuthApi
import com.brivofen.data.auth.DeviceInfoSource
import com.brivofen.data.auth.DeviceMetadataDeviceInfoSource
import com.brivofen.data.auth.TokenManager
import com.brivofen.data.network.ktor.BearerTokenSource
import com.brivofen.data.network.ktor.DeviceMetadata
import com.brivofen.data.network.ktor.TokenManagerBearerTokenSource
import com.brivofen.data.network.ktor.createAuthenticatedHttpClient
import com.brivofen.data.network.ktor.createGuardedHttpClient
import com.brivofen.data.network.ktor.createPublicHttpClient
import com.brivofen.data.network.proxy.ApiEndpointResolver
import com.brivofen.data.network.s3bridge.S3BridgeCrypto
import com.brivofen.data.network.s3bridge.S3BridgeDefaults
import com.brivofen.data.network.s3bridge.S3BridgeTransport
import com.brivofen.data.storage.PreferencesStore

import io.ktor.client.HttpClient

/**
 * The Skiko network object graph: the [ApiEndpointResolver], the token manager and
 * bearer source, the S3-bridge transport and the three Ktor API clients
 * (authenticated / guarded / public), up to the account auth API and the
 * device-metadata source.
 */
class SkikoNetworkGraph(
    ports: SkikoGraphPorts,
    val apiEndpointResolver: ApiEndpointResolver,
    deviceMetadataOf: (TokenManager) -> DeviceMetadata,
    s3BridgeCrypto: S3BridgeCrypto?,
    s3BridgeHttp: HttpClient,
) {
    val authPreferencesStore: PreferencesStore = ports.preferencesStore("auth_preferences")
    val tokenManager = TokenManager(
        store = ports.secureStore,
        authPreferences = authPreferencesStore,
        ioDispatcher = ports.ioDispatcher,
    )
    /**
     * Must stay below tokenManager, because the caller-supplied factory receives it and it would
     * not yet be initialized otherwise.
     */
    val deviceMetadata: DeviceMetadata = deviceMetadataOf(tokenManager)
    val bearerTokenSource: BearerTokenSource = TokenManagerBearerTokenSource(tokenManager)

    /**
     * The bridge config comes from the same apiBaseUrl the account API uses. The result is
     * nullable, so every client below must accept a missing bridge.
     */
    val s3Bridge: S3BridgeTransport? = S3BridgeTransport.create(
        config = S3BridgeDefaults.forApiBaseUrl(ports.appConfig.apiBaseUrl),
        crypto = s3BridgeCrypto,
        rawHttpClient = s3BridgeHttp,
        preferencesStore = authPreferencesStore,
    )

    val authenticatedClient: HttpClient = createAuthenticatedHttpClient(
        engine = ports.engine,
        endpointResolver = apiEndpointResolver,
        tokenSource = bearerTokenSource,
        deviceMetadata = deviceMetadata,
        false,
        s3Bridge = s3Bridge,
    )

    val guardedClient: HttpClient = createGuardedHttpClient(
        engine = ports.engine,
        endpointResolver = apiEndpointResolver,
        tokenSource = bearerTokenSource,
        deviceMetadata = deviceMetadata,
        false,
        s3Bridge = s3Bridge,
    )

    /**
     * Sends device metadata but has no bearer token source, unlike the two clients above. The
     * account auth API below is built on it.
     */
    val publicClient: HttpClient = createPublicHttpClient(
        engine = ports.engine,
        endpointResolver = apiEndpointResolver,
        deviceMetadata = deviceMetadata,
        false,
        s3Bridge = s3Bridge,
    )

    val accountAuthApi = AccountAuthApi(
        client = publicClient,
        apiBaseUrl = ports.appConfig.apiBaseUrl,
    )

    /**
     * Exposes the same device metadata the clients send, paired with the platform from the ports.
     */
    val deviceInfoSource: DeviceInfoSource = DeviceMetadataDeviceInfoSource(
        deviceMetadata = deviceMetadata,
        platform = ports.devicePlatform,
    )
}
