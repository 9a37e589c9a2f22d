package com.brivofen.data.deviceauth

import com.brivofen.core.error.AppError
import com.brivofen.data.auth.TokenGrant
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A device-verification code (RFC 8628): the user opens [verificationUri] on another device and
 * enters [userCode], checking [matchCode] matches; this device polls with [deviceCode] every
 * [interval] seconds until the code expires after [expiresIn] seconds.
 */
@Serializable
data class DeviceAuthCodeData(
    @SerialName("device_code") val deviceCode: String,
    @SerialName("user_code") val userCode: String,
    @SerialName("match_code") val matchCode: String,
    @SerialName("verification_uri") val verificationUri: String,
    @SerialName("verification_uri_complete") val verificationUriComplete: String,
    @SerialName("expires_in") val expiresIn: Long,
    val interval: Long,
)

/** The account's device count after this sign-in, [current] of [max]. */
@Serializable
data class DeviceAuthDeviceLimit(val current: Int, val max: Int)

/** An approved sign-in, not yet saved ([DeviceAuthRepository.completeSession]). */
@Serializable
data class DeviceAuthClaim(
    val grant: TokenGrant,
    @SerialName("email_masked") val emailMasked: String? = null,
    @SerialName("device_limit") val deviceLimit: DeviceAuthDeviceLimit? = null,
)

/** One poll's answer. */
sealed interface DeviceAuthPollOutcome {
    data class Authorized(val claim: DeviceAuthClaim) : DeviceAuthPollOutcome
    data object Denied : DeviceAuthPollOutcome
    /** The code expired or was used up. */
    data object Gone : DeviceAuthPollOutcome
    data class Pending(val intervalSeconds: Long?) : DeviceAuthPollOutcome
    data class Throttled(val retryAfterSeconds: Long?) : DeviceAuthPollOutcome
    data class Failed(val error: AppError) : DeviceAuthPollOutcome
}
