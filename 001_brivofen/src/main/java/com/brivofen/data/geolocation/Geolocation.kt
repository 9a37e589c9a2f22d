/*
 * Where this machine's traffic appears to come from: the backend looks up the address it sees the
 * request from. While the tunnel is up that is the VPN server's address, so the map and the status
 * card show the location the world sees.
 */
package com.brivofen.data.geolocation

import com.brivofen.core.error.AppError
import com.brivofen.core.error.toAppError
import io.ktor.client.HttpClient
import io.ktor.client.request.get
import io.ktor.client.statement.bodyAsText
import io.ktor.http.isSuccess
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/** The apparent location of this machine's address. [countryCode] is blank when unknown. */
@Serializable
data class GeolocationInfo(
    val ip: String? = null,
    @SerialName("country_code") val countryCode: String = "",
    val country: String? = null,
    val lat: Double? = null,
    val lon: Double? = null,
)

sealed interface GeolocationState {
    /** Nothing looked up yet, or the last result was cleared as stale. */
    data object Idle : GeolocationState

    /** The last lookup's answer. */
    data class Loaded(val info: GeolocationInfo?) : GeolocationState

    data class Error(val error: AppError) : GeolocationState
}

/** The IP-lookup endpoint at [directBaseUrl], over [client]. */
class GeolocationApi(private val client: HttpClient, directBaseUrl: String) {
    private val url = directBaseUrl.trimEnd('/') + "/api/v1/geolocation"

    suspend fun lookup(): GeolocationInfo {
        val response = client.get(url)
        if (!response.status.isSuccess()) throw AppError.Network.ServerError(response.status.value)
        return json.decodeFromString(response.bodyAsText())
    }

    private companion object {
        val json = Json { ignoreUnknownKeys = true }
    }
}

/**
 * The current apparent location. A lookup runs at most once at a time; an unforced refresh is
 * skipped while the last answer is younger than [FRESH_FOR_MILLIS].
 */
class GeolocationRepository(
    private val api: GeolocationApi,
    private val now: () -> Long = System::currentTimeMillis,
) {
    private val _current = MutableStateFlow<GeolocationState>(GeolocationState.Idle)
    val current: StateFlow<GeolocationState> = _current.asStateFlow()

    private val _isRefreshing = MutableStateFlow(false)
    val isRefreshing: StateFlow<Boolean> = _isRefreshing.asStateFlow()

    private val lock = Mutex()
    private var loadedAt = 0L

    /**
     * Looks the location up again. [clearStale] drops the last answer first, for when it is known
     * to be out of date (the tunnel went up or down).
     */
    suspend fun refresh(force: Boolean = false, clearStale: Boolean = false) {
        if (clearStale) _current.value = GeolocationState.Idle
        lock.withLock {
            if (clearStale) _current.value = GeolocationState.Idle
            if (!force && _current.value is GeolocationState.Loaded && now() - loadedAt < FRESH_FOR_MILLIS) return
            _isRefreshing.value = true
            try {
                val info = api.lookup()
                loadedAt = now()
                _current.value = GeolocationState.Loaded(info)
            } catch (e: kotlin.coroutines.cancellation.CancellationException) {
                throw e
            } catch (e: Throwable) {
                _current.value = GeolocationState.Error(e.toAppError())
            } finally {
                _isRefreshing.value = false
            }
        }
    }

    private companion object {
        const val FRESH_FOR_MILLIS = 5 * 60 * 1000L
    }
}
