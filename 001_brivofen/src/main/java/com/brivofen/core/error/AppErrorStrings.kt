/*
 * Turns each domain AppError into a localized string, resolved either during composition or from a
 * coroutine. A private mapper picks a string resource and any format arguments. It hands the Vpn
 * and Billing families to their own mappers, so both public message functions share one mapping.
 * Two smaller mappers supply a card title, falling back to a generic one, and an optional subtitle
 * that only two network errors get. The object keeps no state: message, title and subtitle must
 * run inside composition, while messageText must run in a suspend context.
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
import com.brivofen.ui.resources.error_title_session
import com.brivofen.ui.resources.error_too_many_attempts
import com.brivofen.ui.resources.error_traffic_intercepted
import com.brivofen.ui.resources.error_unknown
import com.brivofen.ui.resources.error_validation_failed
import com.brivofen.ui.resources.error_weak_password
import com.brivofen.ui.resources.force_update_message
import com.brivofen.ui.resources.protocol_error_unavailable_503
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.stringResource

/**
 * Мапинг [AppError] → локализованная строка. Один источник всех текстов ошибок UI.
 *
 * Правило: `when` обязан быть exhaustive (без `else`) — это даёт compile-time гарантию.
 * При добавлении нового [AppError] Kotlin не скомпилируется, пока маппинг не обновлён.
 */
object AppErrorStrings {

    /**
     * Возвращает локализованное сообщение для [error].
     * Должен вызываться внутри [@Composable] контекста для доступа к [stringResource].
     *
     * @param error доменная ошибка для отображения пользователю
     * @return localized строка из Compose Resources
     */
    @Composable
    fun message(error: AppError): String {
        // Builds the resource-plus-arguments pair first so this path and messageText format the
        // same error identically; only the resolver differs.
        val spec = messageSpec(error)
        // The argument list is spread as varargs into the resource's format placeholders; an empty
        // list passes no arguments, so plain strings resolve unchanged.
        return stringResource(spec.res, *spec.args.toTypedArray())
    }

    /**
     * Нон-compose аналог [message] для non-UI слоёв. Использует [getString]
     * вместо [stringResource], поэтому не требует `@Composable`-контекста.
     *
     * @param error доменная ошибка для отображения пользователю
     * @return localized строка из Compose Resources
     */
    suspend fun messageText(error: AppError): String {
        // Same spec as the composable path, so a maintainer changing a mapping changes both
        // outputs at once.
        val spec = messageSpec(error)
        // getString suspends to load the resource for the current locale, which is why this
        // function is suspend rather than composable.
        return getString(spec.res, *spec.args.toTypedArray())
    }

    /**
     * Pairs a string resource with the values for its placeholders, in order. The default empty
     * list covers every message that takes no numbers.
     */
    private class Spec(val res: StringResource, val args: List<Any> = emptyList())

    /**
     * The when is used as an expression with no else, so Kotlin requires a branch for every
     * AppError subtype. Whole families such as Vpn and Billing are matched by their parent type
     * and forwarded, which keeps this top-level list short.
     */
    private fun messageSpec(error: AppError): Spec = when (error) {
            // ── Network ───────────────────────────────────────────────────────
            is AppError.Network.NoConnection    -> Spec(Res.string.error_no_connection)
            is AppError.Network.Timeout         -> Spec(Res.string.error_timeout)
            is AppError.Network.ServerError  -> Spec(Res.string.error_server, listOf(error.httpCode))
            // Без известного окна ожидания — текст без числа секунд.
            is AppError.Network.RateLimited       -> if (error.retryAfterSeconds > 0L)
                                                            /**
                                                             * Example: retryAfterSeconds = 30 selects the text
                                                             * with a seconds placeholder and passes 30. A value
                                                             * of 0, or any negative value, fails the > 0L test
                                                             * and gets the text without a number instead of
                                                             * showing "0 seconds".
                                                             */
                                                            Spec(Res.string.error_rate_limited, listOf(error.retryAfterSeconds))
                                                        else
                                                            Spec(Res.string.error_rate_limited_no_window)
            is AppError.Network.RateLimitUnavailable -> Spec(Res.string.error_rate_limit_unavailable)
            is AppError.Network.AuthBackendUnavailable -> Spec(Res.string.error_auth_backend_unavailable)
            is AppError.Network.ProtocolUnavailable -> Spec(Res.string.protocol_error_unavailable_503)

            // ── Auth ──────────────────────────────────────────────────────────
            is AppError.Auth.Unauthorized       -> Spec(Res.string.error_session_expired)
            is AppError.Auth.InvalidCredentials -> Spec(Res.string.error_invalid_credentials)
            is AppError.Auth.EmailAlreadyExists -> Spec(Res.string.error_email_exists)
            is AppError.Auth.TooManyAttempts    -> Spec(Res.string.error_too_many_attempts)
            is AppError.Auth.ScopedTokenForbidden -> Spec(Res.string.error_scoped_forbidden)
            is AppError.Auth.ScopeMissing       -> Spec(Res.string.error_scope_missing)
            is AppError.Auth.NotOwner           -> Spec(Res.string.error_not_owner)
            is AppError.Auth.SessionRevoked     -> Spec(Res.string.error_session_revoked)
            is AppError.Auth.GuestNotSupported  -> Spec(Res.string.error_guest_not_supported)
            is AppError.Auth.InvalidAccountNumber -> Spec(Res.string.error_invalid_account_number)

            // ── Install ───────────────────────────────────────────────────────
            is AppError.Install.CodeExpired          -> Spec(Res.string.error_install_code_expired)
            is AppError.Install.FullSessionRequired  -> Spec(Res.string.error_full_session_required)
            is AppError.Install.OwnerLimitExceeded   -> Spec(Res.string.error_owner_must_free_slot)
            is AppError.Install.ActiveCodesLimit     -> Spec(Res.string.error_active_install_codes_limit, listOf(error.max))

            // ── Cleanup ───────────────────────────────────────────────────────
            is AppError.Cleanup.InvalidToken    -> Spec(Res.string.error_cleanup_invalid_token)
            is AppError.Cleanup.TokenExpired    -> Spec(Res.string.error_cleanup_token_expired)
            is AppError.Cleanup.TokenAlreadyUsed -> Spec(Res.string.error_cleanup_token_used)

            // ── VPN ───────────────────────────────────────────────────────────
            is AppError.Vpn -> vpnMessageSpec(error)

            // ── Validation ────────────────────────────────────────────────────
            is AppError.Validation.InvalidEmail   -> Spec(Res.string.error_invalid_email)
            is AppError.Validation.WeakPassword   -> Spec(Res.string.error_weak_password)
            is AppError.Validation.InvalidPhone   -> Spec(Res.string.error_invalid_phone)
            is AppError.Validation.Invalid        -> Spec(Res.string.error_validation_failed)

            // ── Billing ───────────────────────────────────────────────────────
            is AppError.Billing -> billingMessageSpec(error)

            // ── Unknown ───────────────────────────────────────────────────────
            is AppError.Unknown -> Spec(Res.string.error_unknown)
        }

    /**
     * Every Vpn subtype gets one resource here. Two of them read a nested enum to choose between
     * several texts. InvalidDeviceId and ConnectionFailed share the same connection-failed string,
     * so changing that string affects both.
     */
    private fun vpnMessageSpec(error: AppError.Vpn): Spec = when (error) {
        is AppError.Vpn.DeviceLimitExceeded  -> Spec(Res.string.error_device_limit, listOf(error.max))
        is AppError.Vpn.DeviceRevoked        -> Spec(Res.string.devices_revoked_logout_message)
        is AppError.Vpn.InvalidDeviceId      -> Spec(Res.string.error_connection_failed)
        is AppError.Vpn.CannotRevokeSelf     -> Spec(Res.string.devices_revoke_self_error)
        is AppError.Vpn.DeviceNotFound       -> Spec(Res.string.error_device_not_found)
        is AppError.Vpn.UpdateRequired       -> Spec(Res.string.force_update_message)
        is AppError.Vpn.ServerUnavailable    -> Spec(Res.string.error_server_unavailable)
        is AppError.Vpn.PremiumRequired      -> Spec(Res.string.error_premium_required)
        is AppError.Vpn.FreeServersBusy      -> Spec(Res.string.error_free_servers_busy)
        is AppError.Vpn.ConfigInvalid        -> Spec(Res.string.error_config_invalid)
        is AppError.Vpn.EmptySiteWhitelist   -> Spec(Res.string.error_empty_site_whitelist)
        is AppError.Vpn.SystemProxyUnavailable -> Spec(
            when (error.reason) {
                // The inner when has no else over SystemProxyReason, so each of the five reasons
                // must be listed. The chosen resource is wrapped in a Spec with no arguments.
                SystemProxyReason.PERMISSION          -> Res.string.error_system_proxy_permission
                SystemProxyReason.NO_UPLINK           -> Res.string.error_system_proxy_no_uplink
                SystemProxyReason.FOREIGN_PROXY       -> Res.string.error_system_proxy_foreign
                SystemProxyReason.AUTHENTICATED_PROXY -> Res.string.error_system_proxy_authenticated
                SystemProxyReason.INTERNAL            -> Res.string.error_system_proxy_internal
            }
        )
        is AppError.Vpn.LocalPortBusy        -> Spec(Res.string.error_local_port_busy)
        is AppError.Vpn.EngineBlocked        -> Spec(
            when (error.kind) {
                // The same pattern applies to EngineBlockKind. BLOCKED and MISSING each get a
                // separate text, and adding an enum value forces a new line here.
                EngineBlockKind.BLOCKED -> Res.string.error_engine_blocked
                EngineBlockKind.MISSING -> Res.string.error_engine_missing
            }
        )
        is AppError.Vpn.EngineStalled        -> Spec(Res.string.error_engine_stalled)
        is AppError.Vpn.TrafficIntercepted   -> Spec(Res.string.error_traffic_intercepted)
        is AppError.Vpn.NoTunnelTraffic      -> Spec(Res.string.error_no_tunnel_traffic)
        is AppError.Vpn.ConnectionFailed     -> Spec(Res.string.error_connection_failed)
        is AppError.Vpn.ConnectionLost       -> Spec(Res.string.error_connection_lost)
    }

    /**
     * Billing errors carry no format arguments. ProviderUnavailable and PaymentMethodUnavailable
     * are listed together in one branch and show the same payment-method text.
     */
    private fun billingMessageSpec(error: AppError.Billing): Spec = when (error) {
        is AppError.Billing.BuyerContactRequired     -> Spec(Res.string.error_buyer_contact_required)
        is AppError.Billing.PlanRequired             -> Spec(Res.string.error_plan_required)
        is AppError.Billing.IdempotencyConflict      -> Spec(Res.string.error_idempotency_conflict_retry)
        is AppError.Billing.CheckoutInProgress       -> Spec(Res.string.error_checkout_in_progress)
        is AppError.Billing.PaymentGatewayUnavailable -> Spec(Res.string.error_payment_gateway_unavailable)
        is AppError.Billing.ProviderUnavailable,
        is AppError.Billing.PaymentMethodUnavailable -> Spec(Res.string.error_payment_method_unavailable)
        is AppError.Billing.InvalidRequest           -> Spec(Res.string.error_checkout_request_rejected)
    }

    /**
     * Заголовок карточки ошибки. Используется когда контекст требует
     * «заголовок + текст».
     */
    @Composable
    fun title(error: AppError): String = stringResource(titleSpec(error))

    /**
     * A subject-less when checks conditions top to bottom, and the first match wins. Only these
     * three cases get a specific title; Validation, Billing, Unknown and the remaining Auth and
     * Vpn errors all fall to the generic title.
     */
    private fun titleSpec(error: AppError): StringResource = when {
        // Unauthorized is an Auth error, so its session title does not overlap the Network branch
        // below.
        error is AppError.Auth.Unauthorized ->
            Res.string.error_title_session
        // Example: DeviceLimitExceeded with any max gets the device-limit title here. Its message
        // text elsewhere still receives max as an argument.
        error is AppError.Vpn.DeviceLimitExceeded ->
            Res.string.error_title_device_limit
        // Matches every Network subtype by its parent type, including NoConnection, Timeout and
        // RateLimited, so all of them share one network title.
        error is AppError.Network ->
            Res.string.error_title_network
        else ->
            Res.string.error_title_generic
    }

    /**
     * Вспомогательный текст ниже [message] в карточке ошибки.
     * null — если дополнительная строка не нужна.
     */
    @Composable
    fun subtitle(error: AppError): String? = subtitleSpec(error)?.let { stringResource(it) }

    /**
     * Only NoConnection and Timeout return a resource, and both point at the same subtitle string.
     * Every other error yields null, which makes subtitle return null without calling
     * stringResource, so the card can omit the extra line.
     */
    private fun subtitleSpec(error: AppError): StringResource? = when (error) {
        is AppError.Network.NoConnection -> Res.string.error_no_connection_subtitle
        is AppError.Network.Timeout      -> Res.string.error_no_connection_subtitle
        else                             -> null
    }
}
