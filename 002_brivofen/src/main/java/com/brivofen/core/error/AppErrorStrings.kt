/*
 * Turns each AppError into user-facing text: a message, a title and an optional subtitle, each
 * chosen as a Compose string resource. messageSpec pairs the message resource with its format
 * arguments in a private Spec. message resolves that Spec inside a composition, and messageText
 * resolves the same Spec from a suspend function, so both paths give the same wording and
 * arguments. titleSpec and subtitleSpec choose from much smaller sets and fall back to a generic
 * title or to no subtitle. Any caller can use these functions in any order, because the object
 * keeps no state.
 */
package com.brivofen.core.error

import androidx.compose.runtime.Composable
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.devices_revoke_self_error
import com.brivofen.ui.resources.devices_revoked_logout_message
import com.brivofen.ui.resources.error_active_install_codes_limit
import com.brivofen.ui.resources.error_auth_backend_unavailable
import com.brivofen.ui.resources.error_buyer_contact_required
import com.brivofen.ui.resources.error_checkout_in_progress
import com.brivofen.ui.resources.error_checkout_request_rejected
import com.brivofen.ui.resources.error_cleanup_invalid_token
import com.brivofen.ui.resources.error_cleanup_token_expired
import com.brivofen.ui.resources.error_cleanup_token_used
import com.brivofen.ui.resources.error_config_invalid
import com.brivofen.ui.resources.error_connection_failed
import com.brivofen.ui.resources.error_connection_lost
import com.brivofen.ui.resources.error_device_limit
import com.brivofen.ui.resources.error_device_not_found
import com.brivofen.ui.resources.error_email_exists
import com.brivofen.ui.resources.error_empty_site_whitelist
import com.brivofen.ui.resources.error_engine_blocked
import com.brivofen.ui.resources.error_engine_missing
import com.brivofen.ui.resources.error_engine_stalled
import com.brivofen.ui.resources.error_free_servers_busy
import com.brivofen.ui.resources.error_full_session_required
import com.brivofen.ui.resources.error_guest_not_supported
import com.brivofen.ui.resources.error_idempotency_conflict_retry
import com.brivofen.ui.resources.error_install_code_expired
import com.brivofen.ui.resources.error_invalid_account_number
import com.brivofen.ui.resources.error_invalid_credentials
import com.brivofen.ui.resources.error_invalid_email
import com.brivofen.ui.resources.error_invalid_phone
import com.brivofen.ui.resources.error_local_port_busy
import com.brivofen.ui.resources.error_no_connection
import com.brivofen.ui.resources.error_no_connection_subtitle
import com.brivofen.ui.resources.error_no_tunnel_traffic
import com.brivofen.ui.resources.error_not_owner
import com.brivofen.ui.resources.error_owner_must_free_slot
import com.brivofen.ui.resources.error_payment_gateway_unavailable
import com.brivofen.ui.resources.error_payment_method_unavailable
import com.brivofen.ui.resources.error_play_billing_disabled
import com.brivofen.ui.resources.error_play_billing_error
import com.brivofen.ui.resources.error_play_billing_item_unavailable
import com.brivofen.ui.resources.error_play_billing_not_supported
import com.brivofen.ui.resources.error_play_billing_other_account
import com.brivofen.ui.resources.error_play_billing_payment_declined
import com.brivofen.ui.resources.error_play_billing_pending
import com.brivofen.ui.resources.error_play_billing_unavailable
import com.brivofen.ui.resources.error_plan_required
import com.brivofen.ui.resources.error_premium_required
import com.brivofen.ui.resources.error_rate_limit_unavailable
import com.brivofen.ui.resources.error_rate_limited
import com.brivofen.ui.resources.error_rate_limited_no_window
import com.brivofen.ui.resources.error_scope_missing
import com.brivofen.ui.resources.error_scoped_forbidden
import com.brivofen.ui.resources.error_server
import com.brivofen.ui.resources.error_server_unavailable
import com.brivofen.ui.resources.error_session_expired
import com.brivofen.ui.resources.error_session_revoked
import com.brivofen.ui.resources.error_system_proxy_authenticated
import com.brivofen.ui.resources.error_system_proxy_foreign
import com.brivofen.ui.resources.error_system_proxy_internal
import com.brivofen.ui.resources.error_system_proxy_no_uplink
import com.brivofen.ui.resources.error_system_proxy_permission
import com.brivofen.ui.resources.error_timeout
import com.brivofen.ui.resources.error_title_device_limit
import com.brivofen.ui.resources.error_title_generic
import com.brivofen.ui.resources.error_title_network
import com.brivofen.ui.resources.error_title_play_pending
import com.brivofen.ui.resources.error_title_session
import com.brivofen.ui.resources.error_too_many_attempts
import com.brivofen.ui.resources.error_traffic_intercepted
import com.brivofen.ui.resources.error_unknown
import com.brivofen.ui.resources.error_validation_failed
import com.brivofen.ui.resources.error_weak_password
import com.brivofen.ui.resources.error_whitelist_quota_exceeded
import com.brivofen.ui.resources.error_whitelist_quota_exceeded_plain
import com.brivofen.ui.resources.force_update_message
import com.brivofen.ui.resources.protocol_error_unavailable_503
import com.brivofen.ui.whitelist.resetDateText
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource

object AppErrorStrings {
    /**
     * Holds a resource and the positional arguments for its format placeholders. The arguments are
     * spread into the vararg of stringResource or getString in list order, so that order must
     * match the placeholders in the string. The default empty list is for messages that take no
     * arguments.
     */
    private class Spec(val res: StringResource, val args: List<Any> = emptyList())

    /**
     * This when expression has no else branch, so the compiler requires a branch for every
     * AppError case, and a new subtype will not build until it is mapped here. Some branches pick
     * a string by payload: RateLimited with retryAfterSeconds = 30 formats error_rate_limited with
     * 30, while 0 or any negative value uses error_rate_limited_no_window, which takes no
     * argument.
     */
    private fun AppError.messageSpec(): Spec = when (this) {
        // Network
        AppError.Network.NoConnection -> Spec(Res.string.error_no_connection)
        AppError.Network.Timeout -> Spec(Res.string.error_timeout)
        is AppError.Network.ServerError -> Spec(Res.string.error_server, listOf(httpCode))
        is AppError.Network.RateLimited ->
            if (retryAfterSeconds > 0L) Spec(Res.string.error_rate_limited, listOf(retryAfterSeconds))
            else Spec(Res.string.error_rate_limited_no_window)
        AppError.Network.RateLimitUnavailable -> Spec(Res.string.error_rate_limit_unavailable)
        AppError.Network.AuthBackendUnavailable -> Spec(Res.string.error_auth_backend_unavailable)
        /**
         * The 503 protocol string is reused here for the network-level ProtocolUnavailable case.
         */
        AppError.Network.ProtocolUnavailable -> Spec(Res.string.protocol_error_unavailable_503)

        // Auth
        AppError.Auth.Unauthorized -> Spec(Res.string.error_session_expired)
        AppError.Auth.InvalidCredentials -> Spec(Res.string.error_invalid_credentials)
        AppError.Auth.EmailAlreadyExists -> Spec(Res.string.error_email_exists)
        AppError.Auth.TooManyAttempts -> Spec(Res.string.error_too_many_attempts)
        /**
         * The two scope-related auth failures get separate messages, so they stay separate cases.
         */
        AppError.Auth.ScopedTokenForbidden -> Spec(Res.string.error_scoped_forbidden)
        AppError.Auth.ScopeMissing -> Spec(Res.string.error_scope_missing)
        AppError.Auth.NotOwner -> Spec(Res.string.error_not_owner)
        AppError.Auth.SessionRevoked -> Spec(Res.string.error_session_revoked)
        AppError.Auth.GuestNotSupported -> Spec(Res.string.error_guest_not_supported)
        AppError.Auth.InvalidAccountNumber -> Spec(Res.string.error_invalid_account_number)

        // Install / cleanup
        AppError.Install.CodeExpired -> Spec(Res.string.error_install_code_expired)
        AppError.Install.FullSessionRequired -> Spec(Res.string.error_full_session_required)
        /**
         * The owner slot limit and the active install codes limit (next branch) use different
         * strings. Only ActiveCodesLimit passes its max as an argument.
         */
        AppError.Install.OwnerLimitExceeded -> Spec(Res.string.error_owner_must_free_slot)
        is AppError.Install.ActiveCodesLimit -> Spec(Res.string.error_active_install_codes_limit, listOf(max))

        /**
         * Each of the three cleanup token states has its own message, and none of them takes an
         * argument.
         */
        AppError.Cleanup.InvalidToken -> Spec(Res.string.error_cleanup_invalid_token)
        AppError.Cleanup.TokenExpired -> Spec(Res.string.error_cleanup_token_expired)
        AppError.Cleanup.TokenAlreadyUsed -> Spec(Res.string.error_cleanup_token_used)

        // VPN / device
        is AppError.Vpn.DeviceLimitExceeded -> Spec(Res.string.error_device_limit, listOf(max))
        /**
         * A revoked device shows the devices screen's logout message, not an error_ string.
         */
        AppError.Vpn.DeviceRevoked -> Spec(Res.string.devices_revoked_logout_message)
        /**
         * InvalidDeviceId has the same text as ConnectionFailed further down, so users cannot tell
         * the two apart from the message.
         */
        AppError.Vpn.InvalidDeviceId -> Spec(Res.string.error_connection_failed)
        AppError.Vpn.CannotRevokeSelf -> Spec(Res.string.devices_revoke_self_error)
        AppError.Vpn.DeviceNotFound -> Spec(Res.string.error_device_not_found)
        /**
         * UpdateRequired shows the force-update message.
         */
        AppError.Vpn.UpdateRequired -> Spec(Res.string.force_update_message)
        AppError.Vpn.ServerUnavailable -> Spec(Res.string.error_server_unavailable)
        AppError.Vpn.PremiumRequired -> Spec(Res.string.error_premium_required)
        is AppError.Vpn.WhitelistQuotaExceeded ->
            // Reset date when known, otherwise the plain message.
            resetsAtEpochSeconds?.let { Spec(Res.string.error_whitelist_quota_exceeded, listOf(resetDateText(it))) }
                ?: Spec(Res.string.error_whitelist_quota_exceeded_plain)
        /**
         * FreeServersBusy and ConfigInvalid take no arguments, unlike WhitelistQuotaExceeded
         * above. That case formats its reset date into the message when messageSpec runs, not when
         * the string is displayed.
         */
        AppError.Vpn.FreeServersBusy -> Spec(Res.string.error_free_servers_busy)
        AppError.Vpn.ConfigInvalid -> Spec(Res.string.error_config_invalid)

        /**
         * An empty site whitelist is reported as a Vpn error with its own message.
         */
        AppError.Vpn.EmptySiteWhitelist -> Spec(Res.string.error_empty_site_whitelist)

        // One message per system-proxy failure reason.
        is AppError.Vpn.SystemProxyUnavailable -> Spec(
            when (reason) {
                // The inner when is an argument expression with no else branch, so every
                // SystemProxyReason constant needs a branch here. A new reason will not compile
                // until it gets its own message.
                SystemProxyReason.PERMISSION -> Res.string.error_system_proxy_permission
                SystemProxyReason.NO_UPLINK -> Res.string.error_system_proxy_no_uplink
                SystemProxyReason.FOREIGN_PROXY -> Res.string.error_system_proxy_foreign
                SystemProxyReason.AUTHENTICATED_PROXY -> Res.string.error_system_proxy_authenticated
                SystemProxyReason.INTERNAL -> Res.string.error_system_proxy_internal
            },
        )
        /**
         * LocalPortBusy takes no arguments.
         */
        AppError.Vpn.LocalPortBusy -> Spec(Res.string.error_local_port_busy)
        // The engine refused to start: either blocked or missing.
        is AppError.Vpn.EngineBlocked -> Spec(
            when (kind) {
                // Like the proxy reasons above, the inner when must cover every EngineBlockKind.
                // BLOCKED and MISSING each get their own text.
                EngineBlockKind.BLOCKED -> Res.string.error_engine_blocked
                EngineBlockKind.MISSING -> Res.string.error_engine_missing
            },
        )
        /**
         * The stalled engine, intercepted traffic and no tunnel traffic cases each have their own
         * message, separate from the generic connection failure and connection lost messages
         * below.
         */
        AppError.Vpn.EngineStalled -> Spec(Res.string.error_engine_stalled)
        AppError.Vpn.TrafficIntercepted -> Spec(Res.string.error_traffic_intercepted)
        AppError.Vpn.NoTunnelTraffic -> Spec(Res.string.error_no_tunnel_traffic)
        AppError.Vpn.ConnectionFailed -> Spec(Res.string.error_connection_failed)
        AppError.Vpn.ConnectionLost -> Spec(Res.string.error_connection_lost)

        // Validation
        AppError.Validation.InvalidEmail -> Spec(Res.string.error_invalid_email)
        AppError.Validation.WeakPassword -> Spec(Res.string.error_weak_password)
        AppError.Validation.InvalidPhone -> Spec(Res.string.error_invalid_phone)
        /**
         * Validation.Invalid is the catch-all validation message for input that matches none of
         * the specific field checks above.
         */
        AppError.Validation.Invalid -> Spec(Res.string.error_validation_failed)

        // Billing
        AppError.Billing.BuyerContactRequired -> Spec(Res.string.error_buyer_contact_required)
        AppError.Billing.PlanRequired -> Spec(Res.string.error_plan_required)
        /**
         * An idempotency conflict uses a message that asks the user to retry.
         */
        AppError.Billing.IdempotencyConflict -> Spec(Res.string.error_idempotency_conflict_retry)
        AppError.Billing.CheckoutInProgress -> Spec(Res.string.error_checkout_in_progress)
        AppError.Billing.PaymentGatewayUnavailable ->
            Spec(Res.string.error_payment_gateway_unavailable)
        /**
         * Two billing cases share one branch, so ProviderUnavailable and PaymentMethodUnavailable
         * give identical text.
         */
        AppError.Billing.ProviderUnavailable,
        AppError.Billing.PaymentMethodUnavailable ->
            Spec(Res.string.error_payment_method_unavailable)
        AppError.Billing.InvalidRequest -> Spec(Res.string.error_checkout_request_rejected)

        // Store purchase failures
        AppError.Billing.StoreUnavailable -> Spec(Res.string.error_play_billing_unavailable)
        AppError.Billing.StoreNotSupported -> Spec(Res.string.error_play_billing_not_supported)
        AppError.Billing.StoreItemUnavailable -> Spec(Res.string.error_play_billing_item_unavailable)
        AppError.Billing.StoreError -> Spec(Res.string.error_play_billing_error)
        AppError.Billing.StoreOtherAccount -> Spec(Res.string.error_play_billing_other_account)
        AppError.Billing.StoreDisabled -> Spec(Res.string.error_play_billing_disabled)
        AppError.Billing.StorePaymentDeclined -> Spec(Res.string.error_play_billing_payment_declined)
        /**
         * A pending store purchase also gets its own title in titleSpec.
         */
        AppError.Billing.StorePurchasePending -> Spec(Res.string.error_play_billing_pending)

        /**
         * Unknown is the last branch and gives the generic unknown-error message.
         */
        AppError.Unknown -> Spec(Res.string.error_unknown)
    }

    /**
     * This when has no subject, so the type checks run from top to bottom and the first match
     * wins. It has an else branch, so a new AppError case gets the generic title unless a branch
     * is added here. For example, Network.Timeout gives the network title, and
     * Auth.InvalidCredentials falls through to the generic title.
     */
    private fun AppError.titleSpec(): StringResource = when {
        this is AppError.Auth.Unauthorized -> Res.string.error_title_session
        this is AppError.Vpn.DeviceLimitExceeded -> Res.string.error_title_device_limit
        // This check matches every Network subtype, including ServerError and RateLimited. A more
        // specific Network title would have to be placed above this line to take effect.
        this is AppError.Network -> Res.string.error_title_network
        this is AppError.Billing.StorePurchasePending -> Res.string.error_title_play_pending
        else -> Res.string.error_title_generic
    }

    /**
     * Only NoConnection and Timeout get a subtitle, and they share the same one. Every other error
     * returns null, so callers must handle a missing subtitle.
     */
    private fun AppError.subtitleSpec(): StringResource? = when (this) {
        AppError.Network.NoConnection, AppError.Network.Timeout -> Res.string.error_no_connection_subtitle
        else -> null
    }

    /**
     * This function must be called from a composable. It spreads the Spec arguments into
     * stringResource, and an empty argument list passes no format arguments.
     */
    @Composable
    fun message(error: AppError): String {
        val spec = error.messageSpec()
        // toTypedArray plus the spread operator is needed because stringResource takes a vararg,
        // not a List.
        return stringResource(spec.res, *spec.args.toTypedArray())
    }

    /**
     * The title is resolved with no format arguments, since titleSpec returns only a resource.
     */
    @Composable
    fun title(error: AppError): String = stringResource(error.titleSpec())

    /**
     * This returns null without resolving anything when subtitleSpec has no subtitle for the
     * error.
     */
    @Composable
    fun subtitle(error: AppError): String? = error.subtitleSpec()?.let { stringResource(it) }

    /**
     * Localized message for a non-Composable caller: the same `Spec`, resolved with [getString]
     * outside a composition.
     */
    suspend fun messageText(error: AppError): String {
        // messageSpec is reused here, so the composable path and this suspend path always agree on
        // the resource and the arguments.
        val spec = error.messageSpec()
        // getString is a suspend call, so this function must be called from a coroutine. The
        // arguments are spread in the same order as in message.
        return getString(spec.res, *spec.args.toTypedArray())
    }
}
