/*
 * Turns every AppError variant into localized Compose resource text for the user. One exhaustive
 * mapping picks a string resource plus any positional format arguments, such as an HTTP code, a
 * retry delay in seconds, a device or code limit, or a formatted reset date. The composable and
 * suspend entry points both resolve that same pair, so on-screen and off-screen messages stay in
 * step. Titles and subtitles use separate, much coarser mappings with fallbacks, so most errors
 * share a generic title and show no subtitle. The object holds no state: every result depends only
 * on the error passed in and the current resource locale.
 */
package com.brivofen.core.error

import androidx.compose.runtime.Composable
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.error_active_install_codes_limit
import com.brivofen.ui.resources.error_app_store_disabled
import com.brivofen.ui.resources.error_app_store_error
import com.brivofen.ui.resources.error_app_store_item_unavailable
import com.brivofen.ui.resources.error_app_store_not_allowed
import com.brivofen.ui.resources.error_app_store_other_account
import com.brivofen.ui.resources.error_app_store_pending
import com.brivofen.ui.resources.error_app_store_transaction_invalid
import com.brivofen.ui.resources.error_app_store_unavailable
import com.brivofen.ui.resources.error_auth_backend_unavailable
import com.brivofen.ui.resources.error_checkout_in_progress
import com.brivofen.ui.resources.error_checkout_request_rejected
import com.brivofen.ui.resources.error_cleanup_invalid_token
import com.brivofen.ui.resources.error_cleanup_token_expired
import com.brivofen.ui.resources.error_cleanup_token_used
import com.brivofen.ui.resources.error_config_invalid
import com.brivofen.ui.resources.error_buyer_contact_required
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
import com.brivofen.ui.resources.error_masque_not_offered
import com.brivofen.ui.resources.error_no_connection
import com.brivofen.ui.resources.error_no_connection_subtitle
import com.brivofen.ui.resources.error_no_masque_servers
import com.brivofen.ui.resources.error_no_tunnel_traffic
import com.brivofen.ui.resources.error_not_owner
import com.brivofen.ui.resources.error_owner_must_free_slot
import com.brivofen.ui.resources.error_payment_gateway_unavailable
import com.brivofen.ui.resources.error_payment_method_unavailable
import com.brivofen.ui.resources.error_plan_required
import com.brivofen.ui.resources.error_play_billing_disabled
import com.brivofen.ui.resources.error_play_billing_error
import com.brivofen.ui.resources.error_play_billing_item_unavailable
import com.brivofen.ui.resources.error_play_billing_not_supported
import com.brivofen.ui.resources.error_play_billing_other_account
import com.brivofen.ui.resources.error_play_billing_payment_declined
import com.brivofen.ui.resources.error_play_billing_pending
import com.brivofen.ui.resources.error_play_billing_unavailable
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
import com.brivofen.ui.resources.error_too_many_attempts
import com.brivofen.ui.resources.error_traffic_intercepted
import com.brivofen.ui.resources.error_unknown
import com.brivofen.ui.resources.error_validation_failed
import com.brivofen.ui.resources.error_weak_password
import com.brivofen.ui.resources.error_title_device_limit
import com.brivofen.ui.resources.error_title_generic
import com.brivofen.ui.resources.error_title_network
import com.brivofen.ui.resources.error_title_play_pending
import com.brivofen.ui.resources.error_title_session
import com.brivofen.ui.resources.error_whitelist_free_claim_required
import com.brivofen.ui.resources.error_whitelist_free_device_used
import com.brivofen.ui.resources.error_whitelist_free_not_applicable
import com.brivofen.ui.resources.error_whitelist_free_unavailable
import com.brivofen.ui.resources.error_whitelist_pack_premium_required
import com.brivofen.ui.resources.error_whitelist_pack_unavailable
import com.brivofen.ui.resources.error_whitelist_quota_exceeded
import com.brivofen.ui.resources.error_whitelist_quota_exceeded_plain
import com.brivofen.ui.resources.devices_revoke_self_error
import com.brivofen.ui.resources.devices_revoked_logout_message
import com.brivofen.ui.resources.force_update_message
import com.brivofen.ui.resources.protocol_error_unavailable_503
import com.brivofen.ui.whitelist.resetDateText
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource

/**
 * Maps an [AppError] to user-facing strings: a message, a title and an optional subtitle.
 *
 * Two entry points:
 *   - [message] — composable; resolves the string at UI render time
 *   - [messageText] — suspend; resolves the string outside of composable
 *
 * Both bodies go through [messageSpec], which maps each [AppError] to a
 * `(StringResource, args)` pair, so adding a new variant forces an
 * update of the single when block below — and both callers pick it up.
 */
object AppErrorStrings {

    /**
     * Pairs one string resource with the positional arguments for its placeholders. The list order
     * must match the placeholder order in the resource text; for example, listOf(error.max) fills
     * the first placeholder. Because args defaults to an empty list, argument-free strings are
     * written as Spec(res) and resolve with no format arguments at all.
     */
    private class Spec(val res: StringResource, val args: List<Any> = emptyList())

    /**
     * The when is an expression with no else branch, so it compiles only if every AppError case is
     * covered. Some branches choose between two resources. RateLimited with retryAfterSeconds = 30
     * gives error_rate_limited with argument 30, while 0 or any negative value gives the no-window
     * text. WhitelistQuotaExceeded with a null resetsAtEpochSeconds gives the plain variant;
     * otherwise resetDateText turns the epoch seconds into the single argument. Several cases
     * share a resource: InvalidDeviceId and ConnectionFailed both show the connection-failed text,
     * and ProviderUnavailable joins PaymentMethodUnavailable in one branch.
     */
    private fun messageSpec(error: AppError): Spec = when (error) {
        // Network
        is AppError.Network.NoConnection -> Spec(Res.string.error_no_connection)
        is AppError.Network.Timeout -> Spec(Res.string.error_timeout)
        is AppError.Network.ServerError -> Spec(Res.string.error_server, listOf(error.httpCode))
        is AppError.Network.RateLimited ->
            if (error.retryAfterSeconds > 0) Spec(Res.string.error_rate_limited, listOf(error.retryAfterSeconds))
            else Spec(Res.string.error_rate_limited_no_window)
        is AppError.Network.RateLimitUnavailable -> Spec(Res.string.error_rate_limit_unavailable)
        is AppError.Network.AuthBackendUnavailable -> Spec(Res.string.error_auth_backend_unavailable)
        is AppError.Network.ProtocolUnavailable -> Spec(Res.string.protocol_error_unavailable_503)

        // Auth
        is AppError.Auth.Unauthorized -> Spec(Res.string.error_session_expired)
        is AppError.Auth.InvalidCredentials -> Spec(Res.string.error_invalid_credentials)
        is AppError.Auth.EmailAlreadyExists -> Spec(Res.string.error_email_exists)
        is AppError.Auth.TooManyAttempts -> Spec(Res.string.error_too_many_attempts)
        is AppError.Auth.ScopedTokenForbidden -> Spec(Res.string.error_scoped_forbidden)
        is AppError.Auth.ScopeMissing -> Spec(Res.string.error_scope_missing)
        is AppError.Auth.NotOwner -> Spec(Res.string.error_not_owner)
        is AppError.Auth.SessionRevoked -> Spec(Res.string.error_session_revoked)
        is AppError.Auth.GuestNotSupported -> Spec(Res.string.error_guest_not_supported)
        is AppError.Auth.InvalidAccountNumber -> Spec(Res.string.error_invalid_account_number)

        // Install
        is AppError.Install.CodeExpired           -> Spec(Res.string.error_install_code_expired)
        is AppError.Install.FullSessionRequired   -> Spec(Res.string.error_full_session_required)
        is AppError.Install.OwnerLimitExceeded    -> Spec(Res.string.error_owner_must_free_slot)
        is AppError.Install.ActiveCodesLimit      -> Spec(Res.string.error_active_install_codes_limit, listOf(error.max))

        // Cleanup
        is AppError.Cleanup.InvalidToken     -> Spec(Res.string.error_cleanup_invalid_token)
        is AppError.Cleanup.TokenExpired     -> Spec(Res.string.error_cleanup_token_expired)
        is AppError.Cleanup.TokenAlreadyUsed -> Spec(Res.string.error_cleanup_token_used)

        // VPN
        is AppError.Vpn.DeviceLimitExceeded -> Spec(Res.string.error_device_limit, listOf(error.max))
        is AppError.Vpn.DeviceRevoked -> Spec(Res.string.devices_revoked_logout_message)
        is AppError.Vpn.InvalidDeviceId -> Spec(Res.string.error_connection_failed)
        is AppError.Vpn.CannotRevokeSelf -> Spec(Res.string.devices_revoke_self_error)
        is AppError.Vpn.DeviceNotFound -> Spec(Res.string.error_device_not_found)
        is AppError.Vpn.UpdateRequired -> Spec(Res.string.force_update_message)
        is AppError.Vpn.ServerUnavailable -> Spec(Res.string.error_server_unavailable)
        is AppError.Vpn.PremiumRequired -> Spec(Res.string.error_premium_required)
        is AppError.Vpn.WhitelistQuotaExceeded ->
            error.resetsAtEpochSeconds?.let { Spec(Res.string.error_whitelist_quota_exceeded, listOf(resetDateText(it))) }
                ?: Spec(Res.string.error_whitelist_quota_exceeded_plain)
        is AppError.Vpn.WhitelistFreeClaimRequired -> Spec(Res.string.error_whitelist_free_claim_required)
        is AppError.Vpn.WhitelistFreeDeviceUsed -> Spec(Res.string.error_whitelist_free_device_used)
        is AppError.Vpn.WhitelistFreeNotApplicable -> Spec(Res.string.error_whitelist_free_not_applicable)
        is AppError.Vpn.WhitelistFreeUnavailable -> Spec(Res.string.error_whitelist_free_unavailable)
        is AppError.Vpn.FreeServersBusy -> Spec(Res.string.error_free_servers_busy)
        is AppError.Vpn.ConfigInvalid -> Spec(Res.string.error_config_invalid)
        is AppError.Vpn.EmptySiteWhitelist -> Spec(Res.string.error_empty_site_whitelist)
        is AppError.Vpn.MasqueNotOffered -> Spec(Res.string.error_masque_not_offered)
        is AppError.Vpn.NoMasqueServers -> Spec(Res.string.error_no_masque_servers)
        is AppError.Vpn.SystemProxyUnavailable -> when (error.reason) {
            // This nested when is also an expression with no else, so it names every
            // SystemProxyReason constant. Adding a new reason stops compilation here until it is
            // given its own message. Each reason maps to a distinct resource and none takes
            // arguments.
            SystemProxyReason.PERMISSION -> Spec(Res.string.error_system_proxy_permission)
            SystemProxyReason.NO_UPLINK -> Spec(Res.string.error_system_proxy_no_uplink)
            SystemProxyReason.FOREIGN_PROXY -> Spec(Res.string.error_system_proxy_foreign)
            SystemProxyReason.AUTHENTICATED_PROXY ->
                Spec(Res.string.error_system_proxy_authenticated)
            SystemProxyReason.INTERNAL -> Spec(Res.string.error_system_proxy_internal)
        }
        is AppError.Vpn.LocalPortBusy -> Spec(Res.string.error_local_port_busy)
        is AppError.Vpn.EngineBlocked -> when (error.kind) {
            // Both EngineBlockKind constants are listed with no fallback, so MISSING and BLOCKED
            // always yield different texts. A new kind has to be mapped here before the file
            // compiles.
            EngineBlockKind.MISSING -> Spec(Res.string.error_engine_missing)
            EngineBlockKind.BLOCKED -> Spec(Res.string.error_engine_blocked)
        }
        is AppError.Vpn.EngineStalled -> Spec(Res.string.error_engine_stalled)
        is AppError.Vpn.TrafficIntercepted -> Spec(Res.string.error_traffic_intercepted)
        is AppError.Vpn.NoTunnelTraffic -> Spec(Res.string.error_no_tunnel_traffic)

        is AppError.Vpn.ConnectionFailed -> Spec(Res.string.error_connection_failed)
        is AppError.Vpn.ConnectionLost -> Spec(Res.string.error_connection_lost)

        // Validation
        is AppError.Validation.InvalidEmail -> Spec(Res.string.error_invalid_email)
        is AppError.Validation.WeakPassword -> Spec(Res.string.error_weak_password)
        is AppError.Validation.InvalidPhone -> Spec(Res.string.error_invalid_phone)
        is AppError.Validation.Invalid -> Spec(Res.string.error_validation_failed)

        // Billing
        is AppError.Billing.BuyerContactRequired -> Spec(Res.string.error_buyer_contact_required)
        is AppError.Billing.PlanRequired -> Spec(Res.string.error_plan_required)
        is AppError.Billing.IdempotencyConflict -> Spec(Res.string.error_idempotency_conflict_retry)
        is AppError.Billing.CheckoutInProgress -> Spec(Res.string.error_checkout_in_progress)
        is AppError.Billing.PaymentGatewayUnavailable -> Spec(Res.string.error_payment_gateway_unavailable)
        is AppError.Billing.ProviderUnavailable,
        is AppError.Billing.PaymentMethodUnavailable -> Spec(Res.string.error_payment_method_unavailable)
        is AppError.Billing.InvalidRequest -> Spec(Res.string.error_checkout_request_rejected)
        is AppError.Billing.WhitelistPackUnavailable -> Spec(Res.string.error_whitelist_pack_unavailable)
        is AppError.Billing.WhitelistPackPremiumRequired -> Spec(Res.string.error_whitelist_pack_premium_required)

        // Play Billing
        is AppError.Billing.StoreUnavailable -> Spec(Res.string.error_play_billing_unavailable)
        is AppError.Billing.StoreNotSupported -> Spec(Res.string.error_play_billing_not_supported)
        is AppError.Billing.StoreItemUnavailable -> Spec(Res.string.error_play_billing_item_unavailable)
        is AppError.Billing.StoreError -> Spec(Res.string.error_play_billing_error)
        is AppError.Billing.StoreOtherAccount -> Spec(Res.string.error_play_billing_other_account)
        is AppError.Billing.StoreDisabled -> Spec(Res.string.error_play_billing_disabled)
        is AppError.Billing.StorePaymentDeclined -> Spec(Res.string.error_play_billing_payment_declined)
        is AppError.Billing.StorePurchasePending -> Spec(Res.string.error_play_billing_pending)

        // App Store
        is AppError.Billing.AppStoreUnavailable -> Spec(Res.string.error_app_store_unavailable)
        is AppError.Billing.AppStoreNotAllowed -> Spec(Res.string.error_app_store_not_allowed)
        is AppError.Billing.AppStoreItemUnavailable -> Spec(Res.string.error_app_store_item_unavailable)
        is AppError.Billing.AppStoreError -> Spec(Res.string.error_app_store_error)
        is AppError.Billing.AppStoreOtherAccount -> Spec(Res.string.error_app_store_other_account)
        is AppError.Billing.AppStoreDisabled -> Spec(Res.string.error_app_store_disabled)
        is AppError.Billing.AppStoreTransactionInvalid -> Spec(Res.string.error_app_store_transaction_invalid)
        is AppError.Billing.AppStorePurchasePending -> Spec(Res.string.error_app_store_pending)

        // Unknown
        is AppError.Unknown -> Spec(Res.string.error_unknown)
    }

    /**
     * The is-checks run top to bottom, and the first match wins. AppError.Network matches the
     * whole Network group, so Timeout, ServerError or RateLimited all get the network title. The
     * two store purchase-pending variants, one from each billing platform, share the pending
     * title. Every other error, including any added later, falls through to the generic title
     * through else. Unlike messageSpec, adding a variant therefore never forces a title decision.
     */
    private fun titleSpec(error: AppError): StringResource = when (error) {
        is AppError.Auth.Unauthorized -> Res.string.error_title_session
        is AppError.Vpn.DeviceLimitExceeded -> Res.string.error_title_device_limit
        is AppError.Network -> Res.string.error_title_network
        is AppError.Billing.StorePurchasePending, is AppError.Billing.AppStorePurchasePending ->
            Res.string.error_title_play_pending
        else -> Res.string.error_title_generic
    }

    /**
     * Only NoConnection and Timeout get a hint, and both get the same one. Every other error
     * returns null, including other Network cases such as ServerError, so callers can leave the
     * subtitle line out entirely.
     */
    private fun subtitleSpec(error: AppError): StringResource? = when (error) {
        is AppError.Network.NoConnection,
        is AppError.Network.Timeout -> Res.string.error_no_connection_subtitle
        else -> null
    }

    /** Human-readable message (composable version). */
    @Composable
    fun message(error: AppError): String {
        // Resolving through the shared spec keeps this text identical to what messageText produces
        // for the same error and locale.
        val spec = messageSpec(error)
        // The spread operator turns the argument list into the vararg format arguments. An empty
        // list means the resource is formatted with no arguments. Because stringResource is itself
        // composable, this can only run during composition.
        return stringResource(spec.res, *spec.args.toTypedArray())
    }

    /** Same mapping as [message] but resolved outside of compose context. */
    suspend fun messageText(error: AppError): String {
        // Uses the same messageSpec lookup as message, so any change to the mapping reaches both
        // entry points at once.
        val spec = messageSpec(error)
        // getString is a suspend function that loads the resource without a composition, so this
        // works from any coroutine. The arguments are spread exactly as in message, so placeholder
        // order and count rules are the same.
        return getString(spec.res, *spec.args.toTypedArray())
    }

    /** Short title for dialogs. */
    @Composable
    fun title(error: AppError): String = stringResource(titleSpec(error))

    /** Optional subtitle hint. */
    @Composable
    fun subtitle(error: AppError): String? = subtitleSpec(error)?.let { stringResource(it) }
}
