package com.brivofen.data.auth

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** How the account signs in. */
@Serializable
enum class AccountType {
    /** Signed in on the website (a provider account); the app never sees a number. */
    @SerialName("regular") REGULAR,

    /** An account-number account: the number is the credential. */
    @SerialName("account") ACCOUNT,
}

/** The signed-in user's profile, as the backend reports it. */
@Serializable
data class UserInfo(
    @SerialName("user_id") val userId: String,
    @SerialName("account_type") val accountType: AccountType,
    val email: String? = null,
    @SerialName("google_email") val googleEmail: String? = null,
    @SerialName("account_number_last4") val accountNumberLast4: String? = null,
    @SerialName("device_id") val deviceId: String? = null,
)

/** Why the session ended without the user asking; the UI tells the user once. */
enum class LogoutReason {
    /** The account's session was revoked elsewhere (device removed, account deleted). */
    SESSION_REVOKED,

    /** The owner ended this device's pairing (a scoped session). */
    SCOPED_REVOKED,
}

/**
 * A just-created account-number account: its [accountNumber] is shown once, and its [grant] is
 * saved only when the user confirms the number is kept ([AuthRepository.completeAccountCreation]).
 */
data class CreatedAccount(
    val accountNumber: String,
    val grant: TokenGrant,
)

/** Why no web-cabinet session token could be had. */
sealed class SessionTokenException(message: String, cause: Throwable? = null) : Exception(message, cause) {
    object Unauthorized : SessionTokenException("unauthorized")
    object RateLimit : SessionTokenException("rate limited")
    class Failed(cause: Throwable) : SessionTokenException(cause.message ?: "failed", cause)
}
