/*
 * Wraps the device-verification calls: mint a code for this device, poll a device code, save an
 * approved claim's grant as the session, and load the profile.
 */
package com.brivofen.data.deviceauth

import com.brivofen.core.error.toAppError
import com.brivofen.data.auth.AuthRepository
import com.brivofen.data.auth.DeviceInfoSource
import com.brivofen.data.auth.apiResult
import kotlin.coroutines.cancellation.CancellationException

/** Sign-in by approving a code on another device (the TV flow). */
class DeviceAuthRepository(
    private val api: DeviceAuthApi,
    private val authRepository: AuthRepository,
    private val deviceInfoSource: DeviceInfoSource,
) {
    suspend fun mintCode(): Result<DeviceAuthCodeData> = apiResult { api.mint(deviceInfoSource.current()) }

    suspend fun poll(deviceCode: String): DeviceAuthPollOutcome = try {
        api.poll(deviceCode)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so a cancelled poll stops its coroutine instead of turning into
        // Failed.
        throw e
    } catch (e: Exception) {
        // Any other exception becomes Failed, so callers get an outcome instead of an exception.
        DeviceAuthPollOutcome.Failed(e.toAppError())
    }

    /** Saves the approved session. */
    suspend fun completeSession(claim: DeviceAuthClaim): Result<Unit> = apiResult { authRepository.signIn(claim.grant) }

    suspend fun hydrateProfile() {
        authRepository.getUserProfile()
    }
}
