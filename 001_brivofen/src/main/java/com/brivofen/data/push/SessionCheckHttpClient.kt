package com.brivofen.data.push

import com.brivofen.data.network.ktor.BearerTokenSource
import com.brivofen.data.network.ktor.DeviceMetadata
import com.brivofen.data.network.ktor.createAuthenticatedHttpClient
import com.brivofen.data.network.proxy.ApiEndpointResolver
import io.ktor.client.HttpClient
import io.ktor.client.engine.HttpClientEngine

/**
 * The client for session checks (and the push registration they carry): the authenticated
 * client's engine, endpoint rewriting, bearer token and device metadata, on a client of its own.
 */
fun createSessionCheckHttpClient(
    engine: HttpClientEngine,
    endpointRewriter: ApiEndpointResolver,
    bearerTokenSource: BearerTokenSource,
    deviceMetadata: DeviceMetadata,
    certificatePinningEnabled: Boolean,
): HttpClient = createAuthenticatedHttpClient(
    engine = engine,
    endpointResolver = endpointRewriter,
    tokenSource = bearerTokenSource,
    deviceMetadata = deviceMetadata,
    certificatePinningEnabled = certificatePinningEnabled,
)
