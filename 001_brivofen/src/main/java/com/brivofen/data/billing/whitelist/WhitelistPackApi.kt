/*
 * Wraps the backend's whitelist-pack routes: each call goes through billingCall with the client,
 * and WhitelistPacks hands checkoutStatus and cancelCheckout to its PaymentPageFlow.
 */
package com.brivofen.data.billing.whitelist

import com.brivofen.data.billing.CheckoutSession
import com.brivofen.data.billing.PaymentOption
import com.brivofen.data.billing.billingCall
import com.brivofen.data.billing.billingJson
import com.brivofen.data.billing.jsonBody
import io.ktor.client.HttpClient
import io.ktor.http.HttpMethod
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class PackCheckoutRequest(
    @SerialName("pack_id") val packId: String,
    val email: String?,
    @SerialName("payment_option") val paymentOption: PaymentOption,
)

/** The backend's whitelist-traffic pack routes: the catalogue and pack checkouts. */
class WhitelistPackApi(private val client: HttpClient, private val baseUrl: String) {
    /**
     * Recomputed on each read; baseUrl is joined with no separator, so it must end in a slash.
     */
    private val root get() = baseUrl + "api/v1/billing/whitelist-packs"

    suspend fun catalogue(): WhitelistPackCatalogue = billingCall(client, HttpMethod.Get, root)

    suspend fun checkout(packId: String, email: String?, option: PaymentOption): CheckoutSession =
        billingCall(client, HttpMethod.Post, "$root/checkout") {
            // The body is encoded to a string with billingJson before jsonBody sends it.
            jsonBody(billingJson.encodeToString(PackCheckoutRequest.serializer(), PackCheckoutRequest(packId, email, option)))
        }

    /**
     * Asked when resuming, after the page closes or redirects, and while polling; checkoutId goes
     * into the path unescaped.
     */
    suspend fun checkoutStatus(checkoutId: String): CheckoutSession =
        billingCall(client, HttpMethod.Get, "$root/checkout/$checkoutId")

    /**
     * Used by abandon; a PAID answer activates the pack instead of clearing it.
     */
    suspend fun cancelCheckout(checkoutId: String): CheckoutSession =
        billingCall(client, HttpMethod.Post, "$root/checkout/$checkoutId/cancel")
}
