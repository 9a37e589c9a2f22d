/*
 * Builds a full client-side setup for tests on top of a StandInServer. A fresh temp directory
 * holds its secure store and preference files. Two OkHttp clients reach apiBaseUrl: a plain one
 * for public endpoints, and one that adds the current bearer token to each request. The auth,
 * devices and install-code repositories share one TokenManager, so a login through auth is visible
 * to the others.
 */
package com.brivofen.data.auth

import com.brivofen.data.devices.DevicesApi
import com.brivofen.data.devices.DevicesPublicApi
import com.brivofen.data.devices.DevicesRepository
import com.brivofen.data.install.InstallCodesApi
import com.brivofen.data.install.InstallCodesPublicApi
import com.brivofen.data.install.InstallCodesRepository
import com.brivofen.data.storage.DesktopPreferencesStore
import com.brivofen.data.storage.FileSecureStore
import com.brivofen.stubs.StandInServer
import io.ktor.client.HttpClient
import io.ktor.client.engine.okhttp.OkHttp
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.plugin
import io.ktor.http.HttpHeaders
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.Dispatchers

/** One app installation talking to the stand-in: its own stores, clients and repositories. */
class TestDevice(server: StandInServer, name: String) {
    /**
     * Each instance gets its own temp directory, so two devices on one server keep separate tokens
     * and device IDs.
     */
    private val dir: File = Files.createTempDirectory("device").toFile()
    val secureStore = FileSecureStore(File(dir, "secure"))
    val tokens = TokenManager(secureStore, DesktopPreferencesStore(File(dir, "auth.json")), Dispatchers.IO)
    private val publicClient = HttpClient(OkHttp)
    private val authedClient = HttpClient(OkHttp).also { client ->
        client.plugin(HttpSend).intercept { request ->
            tokens.accessToken()?.let { request.headers[HttpHeaders.Authorization] = "Bearer $it" }
            execute(request)
        }
    }
    private val base = server.apiBaseUrl
    /**
     * The device ID comes from the TokenManager and the name from the constructor; the platform is
     * reported as linux.
     */
    val deviceInfo = DeviceInfoSource { DeviceInfo(tokens.deviceId(), name, "linux") }
    val auth = AuthRepository(
        authApi = AuthApi(authedClient, base),
        accountAuthApi = AccountAuthApi(publicClient, base),
        tokenManager = tokens,
        deviceInfoSource = deviceInfo,
        pushRegistrations = null,
        sessionCheckRoutes = SessionCheckRoutes(AuthApi(authedClient, base)),
        accountCreationKeys = AccountCreationKeyStore(DesktopPreferencesStore(File(dir, "prefs.json"))),
    )
    val devices = DevicesRepository(DevicesApi(authedClient, base), DevicesPublicApi(publicClient, base), tokens)
    val installCodes = InstallCodesRepository(InstallCodesApi(authedClient, base), InstallCodesPublicApi(publicClient, base), auth, deviceInfo)

    /** Creates an account-number account here and returns its number. */
    suspend fun createAccount(): String {
        // Both steps are needed, because createAccountNumberAccount alone stores no session.
        val created = auth.createAccountNumberAccount().getOrThrow()
        auth.completeAccountCreation(created).getOrThrow()
        return created.accountNumber
    }
}
