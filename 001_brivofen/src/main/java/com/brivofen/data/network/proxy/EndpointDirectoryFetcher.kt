package com.brivofen.data.network.proxy

import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Reads the proxy directory: an endpoint CSV served at each of the [primaryCsv] sources, then the
 * [fallbackCsv] ones. The first non-empty answer wins and is cached; when no source answers (or
 * none is configured) the cached list stands.
 */
class EndpointDirectoryFetcher(
    private val probeClient: HttpClient,
    private val primaryCsv: String,
    private val fallbackCsv: String,
    private val directoryCache: EndpointDirectoryCacheStore,
) {
    /** Whether there is anything to read: a configured source or a cached list. */
    fun hasSources(): Boolean = sources().isNotEmpty() || directoryCache.cached().isNotEmpty()

    /** The directory's endpoints for the user's [country] ("" when unknown). */
    suspend fun fetch(country: String): List<String> {
        for (source in sources()) {
            val endpoints = read(source, country)
            if (endpoints.isNotEmpty()) {
                directoryCache.save(endpoints)
                return endpoints
            }
        }
        return directoryCache.cached()
    }

    private fun sources(): List<String> = EndpointCsv.parse(primaryCsv) + EndpointCsv.parse(fallbackCsv)

    private suspend fun read(source: String, country: String): List<String> = try {
        withTimeoutOrNull(FETCH_TIMEOUT_MS) {
            val response = probeClient.get(source) { if (country.isNotEmpty()) parameter("country", country) }
            if (response.status.isSuccess()) EndpointCsv.parse(response.bodyAsText()) else emptyList()
        }.orEmpty()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        emptyList()
    }

    private companion object {
        const val FETCH_TIMEOUT_MS = 8_000L
    }
}
