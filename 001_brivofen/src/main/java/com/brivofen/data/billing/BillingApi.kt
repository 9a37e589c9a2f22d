/*
 * The backend's billing routes. BillingPublicApi needs no session (plans, which payment options
 * work right now); BillingApi runs on the authenticated client (the account's subscription,
 * checkouts and their status). A refusal arrives as {"error": code, "message": ...} and is thrown as
 * the matching AppError.Billing case; other failures go through toAppError.
 */
package com.brivofen.data.billing

import com.brivofen.core.error.AppError
import com.brivofen.core.error.toAppError
import io.ktor.client.HttpClient
import io.ktor.client.plugins.expectSuccess
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpMethod
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive

internal val billingJson = Json { ignoreUnknownKeys = true; coerceInputValues = true; explicitNulls = false }

@Serializable
internal data class PlansResponse(val plans: List<BillingPlan> = emptyList())

@Serializable
internal data class PaymentOptionsResponse(val unavailable: Set<PaymentOption> = emptySet())

@Serializable
internal data class CheckoutRequest(
    @SerialName("plan_id") val planId: String,
    val email: String?,
    @SerialName("payment_option") val paymentOption: PaymentOption,
)

/** A checkout session: its payment page and whether it is pending, paid, failed or canceled. */
@Serializable
data class CheckoutSession(
    @SerialName("checkout_id") val checkoutId: String,
    @SerialName("payment_url") val paymentUrl: String = "",
    val status: String = STATUS_PENDING,
) {
    companion object {
        const val STATUS_PENDING = "pending"
        const val STATUS_PAID = "paid"
    }
}

/** The billing routes that need no session. */
class BillingPublicApi(private val client: HttpClient, private val baseUrl: String) {
    suspend fun plans(): List<BillingPlan> =
        billingCall<PlansResponse>(client, HttpMethod.Get, baseUrl + "api/v1/billing/plans").plans

    /** The payment options that can't be used right now. */
    suspend fun unavailablePaymentOptions(): Set<PaymentOption> =
        billingCall<PaymentOptionsResponse>(client, HttpMethod.Get, baseUrl + "api/v1/billing/payment-options")
            .unavailable
}

/** The account's billing routes, on the authenticated client. */
class BillingApi(private val client: HttpClient, private val baseUrl: String) {
    suspend fun subscription(): SubscriptionInfo =
        billingCall(client, HttpMethod.Get, baseUrl + "api/v1/billing/subscription")

    suspend fun checkout(planId: String, email: String?, option: PaymentOption): CheckoutSession =
        billingCall(client, HttpMethod.Post, baseUrl + "api/v1/billing/checkout") {
            jsonBody(billingJson.encodeToString(CheckoutRequest.serializer(), CheckoutRequest(planId, email, option)))
        }

    suspend fun checkoutStatus(checkoutId: String): CheckoutSession =
        billingCall(client, HttpMethod.Get, baseUrl + "api/v1/billing/checkout/$checkoutId")

    suspend fun cancelCheckout(checkoutId: String): CheckoutSession =
        billingCall(client, HttpMethod.Post, baseUrl + "api/v1/billing/checkout/$checkoutId/cancel")
}

internal fun HttpRequestBuilder.jsonBody(json: String) {
    contentType(ContentType.Application.Json)
    setBody(json)
}

/** Sends one request and decodes its JSON answer, or throws the refusal as an [AppError]. */
internal suspend inline fun <reified T> billingCall(
    client: HttpClient,
    method: HttpMethod,
    url: String,
    crossinline block: HttpRequestBuilder.() -> Unit = {},
): T {
    val response = try {
        client.request(url) {
            this.method = method
            expectSuccess = false
            block()
        }
    } catch (e: Exception) {
        throw e.toAppError()
    }
    val text = response.bodyAsText()
    if (!response.status.isSuccess()) throw billingRefusal(response.status.value, text)
    return billingJson.decodeFromString(text)
}

/** The [AppError] for a refused billing request: by its error code, else by its HTTP status. */
internal fun billingRefusal(status: Int, body: String): AppError {
    val code = runCatching { billingJson.decodeFromString(JsonObject.serializer(), body)["error"]?.jsonPrimitive?.content }
        .getOrNull()
    return when (code) {
        "buyer_contact_required" -> AppError.Billing.BuyerContactRequired
        "plan_required", "unknown_plan" -> AppError.Billing.PlanRequired
        "idempotency_conflict" -> AppError.Billing.IdempotencyConflict
        "checkout_in_progress" -> AppError.Billing.CheckoutInProgress
        "payment_gateway_unavailable" -> AppError.Billing.PaymentGatewayUnavailable
        "provider_unavailable" -> AppError.Billing.ProviderUnavailable
        "payment_method_unavailable" -> AppError.Billing.PaymentMethodUnavailable
        "invalid_request" -> AppError.Billing.InvalidRequest
        "whitelist_pack_unavailable" -> AppError.Billing.WhitelistPackUnavailable
        "whitelist_pack_premium_required" -> AppError.Billing.WhitelistPackPremiumRequired
        else -> when (status) {
            401 -> AppError.Auth.Unauthorized
            else -> AppError.Network.ServerError(status)
        }
    }
}
