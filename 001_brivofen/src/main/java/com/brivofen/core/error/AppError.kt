/*
 * The typed errors every screen reads. An AppError is a Throwable, so repositories can fail a
 * Result with it or throw it, and callers get it back through toAppError unchanged. Cases without
 * data are objects; cases with data are data classes, so two refusals carrying the same values are
 * equal. AppErrorStrings maps every case to user-facing text; [message] is for logs only.
 */
package com.brivofen.core.error

/**
 * A failure the UI knows how to explain, grouped by where it comes from.
 */
sealed class AppError(message: String? = null, cause: Throwable? = null) : Exception(message, cause) {

    /** Stable name of the case for logs and support reports, e.g. `Vpn.DeviceLimitExceeded`. */
    val code: String
        get() = javaClass.name.substringAfter('$').replace('$', '.')

    /** The message given at construction, else [code]. Never shown to the user as is. */
    override val message: String
        get() = super.message ?: code

    sealed class Network : AppError() {
        object NoConnection : Network()
        object Timeout : Network()
        data class ServerError(val httpCode: Int) : Network()

        /** HTTP 429; [retryAfterSeconds] is 0 when the server named no window. */
        data class RateLimited(val retryAfterSeconds: Long) : Network()
        object RateLimitUnavailable : Network()
        object AuthBackendUnavailable : Network()
        object ProtocolUnavailable : Network()
    }

    sealed class Auth : AppError() {
        object Unauthorized : Auth()
        object InvalidCredentials : Auth()
        object EmailAlreadyExists : Auth()
        object TooManyAttempts : Auth()
        object ScopedTokenForbidden : Auth()
        object ScopeMissing : Auth()
        object NotOwner : Auth()
        object SessionRevoked : Auth()
        object GuestNotSupported : Auth()
        object InvalidAccountNumber : Auth()
    }

    sealed class Install : AppError() {
        object CodeExpired : Install()
        object FullSessionRequired : Install()
        object OwnerLimitExceeded : Install()
        data class ActiveCodesLimit(val max: Int) : Install()
    }

    sealed class Cleanup : AppError() {
        object InvalidToken : Cleanup()
        object TokenExpired : Cleanup()
        object TokenAlreadyUsed : Cleanup()
    }

    sealed class Vpn : AppError() {
        /**
         * The account already has [current] of [max] devices. [devices] are the ones that can be
         * released; [cleanupToken] authorises releasing one of them during sign-in.
         */
        data class DeviceLimitExceeded(
            val current: Int,
            val max: Int,
            val devices: List<DeviceLimitDevice>,
            val cleanupToken: String,
        ) : Vpn()
        object DeviceRevoked : Vpn()
        object InvalidDeviceId : Vpn()
        object CannotRevokeSelf : Vpn()
        object DeviceNotFound : Vpn()
        object UpdateRequired : Vpn()
        object ServerUnavailable : Vpn()

        /** [fromChangeRegion]: refused while switching countries rather than on a connect. */
        data class PremiumRequired(val fromChangeRegion: Boolean = false) : Vpn() {
            val regionChange: Boolean get() = fromChangeRegion
        }

        /**
         * The whitelist-routed allowance is used up (HTTP 402). [plan] is the server's plan name
         * (`"free"` for the free allowance), null when it sent none.
         */
        data class WhitelistQuotaExceeded(
            val limitBytes: Long? = null,
            val resetsAtEpochSeconds: Long? = null,
            val plan: String? = null,
        ) : Vpn()
        data class WhitelistFreeClaimRequired(val limitBytes: Long? = null) : Vpn()
        data class WhitelistFreeDeviceUsed(val resetsAtEpochSeconds: Long? = null) : Vpn()
        object WhitelistFreeNotApplicable : Vpn()
        object WhitelistFreeUnavailable : Vpn()
        object FreeServersBusy : Vpn()
        object ConfigInvalid : Vpn()
        object EmptySiteWhitelist : Vpn()
        object MasqueNotOffered : Vpn()
        object NoMasqueServers : Vpn()
        data class SystemProxyUnavailable(val reason: SystemProxyReason) : Vpn()
        object LocalPortBusy : Vpn()

        /** The tunnel engine could not be started; [osErrorCode] is the OS's code, if any. */
        data class EngineBlocked(val kind: EngineBlockKind, val osErrorCode: Int?) : Vpn()
        object EngineStalled : Vpn()
        object TrafficIntercepted : Vpn()
        object NoTunnelTraffic : Vpn()
        object ConnectionFailed : Vpn()
        object ConnectionLost : Vpn()
    }

    sealed class Validation : AppError() {
        object InvalidEmail : Validation()
        object WeakPassword : Validation()
        object InvalidPhone : Validation()
        object Invalid : Validation()
    }

    sealed class Billing : AppError() {
        object BuyerContactRequired : Billing()
        object PlanRequired : Billing()
        object IdempotencyConflict : Billing()
        object CheckoutInProgress : Billing()
        object PaymentGatewayUnavailable : Billing()
        object ProviderUnavailable : Billing()
        object PaymentMethodUnavailable : Billing()
        object InvalidRequest : Billing()
        object WhitelistPackUnavailable : Billing()
        object WhitelistPackPremiumRequired : Billing()

        // Play Billing
        object StoreUnavailable : Billing()
        object StoreNotSupported : Billing()
        object StoreItemUnavailable : Billing()
        object StoreError : Billing()
        object StoreOtherAccount : Billing()
        object StoreDisabled : Billing()
        object StorePaymentDeclined : Billing()
        object StorePurchasePending : Billing()

        // App Store
        object AppStoreUnavailable : Billing()
        object AppStoreNotAllowed : Billing()
        object AppStoreItemUnavailable : Billing()
        object AppStoreError : Billing()
        object AppStoreOtherAccount : Billing()
        object AppStoreDisabled : Billing()
        object AppStoreTransactionInvalid : Billing()
        object AppStorePurchasePending : Billing()
    }

    /** Anything no other case describes; [cause] is the original failure, when there is one. */
    class Unknown(message: String? = null, cause: Throwable? = null) : AppError(message, cause)
}

/** Why the host will not route system traffic through the tunnel. */
enum class SystemProxyReason { PERMISSION, NO_UPLINK, FOREIGN_PROXY, AUTHENTICATED_PROXY, INTERNAL }

/** How a tunnel engine launch failed: the binary is absent, or the OS refused to run it. */
enum class EngineBlockKind { MISSING, BLOCKED }

/** A device listed in a [AppError.Vpn.DeviceLimitExceeded] refusal. */
data class DeviceLimitDevice(
    val deviceId: String,
    val deviceName: String,
    val deviceOs: String,
    val lastSeenAtIso: String?,
)
