package com.brivofen.data.geolocation

import com.brivofen.stubs.StandInServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlinx.coroutines.runBlocking

class GeolocationRepositoryTest {
    @Test
    fun `the location is looked up from the address the backend sees`() = runBlocking<Unit> {
        StandInServer(0, 0).start().use { server ->
            HttpClient(OkHttp).use { client ->
                val repository = GeolocationRepository(GeolocationApi(client, server.apiBaseUrl))
                repository.refresh(force = true)
                val info = assertIs<GeolocationState.Loaded>(repository.current.value).info
                assertEquals("127.0.0.1", info?.ip)
                assertEquals("NL", info?.countryCode)
            }
        }
    }
}
