/*
 * The [BearerTokenSource] and [DeviceMetadata] the desktop graph builds over the session's
 * [TokenManager]: it holds the access token and this installation's device id.
 */
package com.brivofen.data.network.ktor

import com.brivofen.data.auth.TokenManager
import com.brivofen.util.DesktopOs
import java.net.InetAddress

/** The [TokenManager]'s current access token. */
class TokenManagerBearerTokenSource(private val tokenManager: TokenManager) : BearerTokenSource {
    override suspend fun bearerToken(): String? = tokenManager.accessToken()
}

/** This desktop's metadata: the device id kept by [tokenManager], the app version, OS and host name. */
class DesktopDeviceMetadata(
    private val tokenManager: TokenManager,
    override val appVersion: String,
) : DeviceMetadata {
    /** Read each time: signing in as a new device replaces it. */
    override val deviceId: String get() = tokenManager.deviceId()

    override val platform: String = devicePlatform(DesktopOs.current)

    override val osVersion: String = System.getProperty("os.version").orEmpty()

    /** The host name, or the OS user's name where the host has none (looked up on first use). */
    override val deviceName: String by lazy {
        runCatching { InetAddress.getLocalHost().hostName }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: System.getProperty("user.name").orEmpty().ifBlank { platform }
    }
}
