/*
 * The billing service's plans, prices and subscription rows as the backend sends them, and the
 * small enums the purchase flow and the products screen branch on. JSON names are snake_case;
 * unknown fields are ignored and unknown enum values fall back to the field's default.
 */
package com.brivofen.data.billing

import com.brivofen.data.trial.TrialWindow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Instant
import kotlin.time.TimeMark

/** A price in minor units (kopecks, cents) of [currency]; zero and blank mean "not given". */
@Serializable
data class BillingPrice(
    @SerialName("amount_minor") val amountMinor: Long = 0L,
    val currency: String = "",
    /** The server's own decimal rendering of the amount, e.g. "4.99"; empty when not given. */
    @SerialName("amount_decimal") val amountDecimal: String = "",
) {

    /** A price is specified when it names a currency or a positive amount. */
    val isSpecified: Boolean get() = currency.isNotBlank() || amountMinor > 0L
}

/** A subscription plan the backend sells: one period at one price. */
@Serializable
data class BillingPlan(
    val id: String,
    val name: String = "",
    @SerialName("period_days") val periodDays: Int = 0,
    val price: BillingPrice = BillingPrice(),
)

/** Who bills a store subscription. */
@Serializable
enum class StoreProvider { GOOGLE_PLAY, APP_STORE }

/** A store subscription's lifecycle state as the store reports it. */
@Serializable
enum class StoreSubscriptionState {
    ACTIVE, CANCELED, IN_GRACE_PERIOD, IN_BILLING_RETRY, ON_HOLD, PAUSED, PENDING, EXPIRED, REVOKED, UNKNOWN,
}

/** The store offer phase the current period is billed at. */
@Serializable
enum class StoreOfferPhase { INTRODUCTORY, FREE_TRIAL }

/** The store side of a subscription billed through an app store. */
@Serializable
data class StoreSubscription(
    val provider: StoreProvider = StoreProvider.GOOGLE_PLAY,
    val state: StoreSubscriptionState = StoreSubscriptionState.UNKNOWN,
    @SerialName("auto_renew") val autoRenew: Boolean = false,
    @SerialName("renews_or_expires_at") val renewsOrExpiresAtEpochSeconds: Long? = null,
    @SerialName("renewal_price") val renewalPrice: BillingPrice? = null,
    @SerialName("offer_phase") val offerPhase: StoreOfferPhase? = null,
    /** The store's page for managing this subscription, when it gave one. */
    @SerialName("manage_url") val manageUrl: String? = null,
    /** The store's product id (what the App Store names the plan by). */
    @SerialName("product_id") val productId: String = "",
    /** The store's base plan id (what Google Play names the plan by). */
    @SerialName("base_plan_id") val basePlanId: String = "",
)

/** Where a subscription's premium came from. */
@Serializable
enum class SubscriptionOrigin { PAYMENT, TRIAL, OTHER }

/** The account's subscription row. */
@Serializable
data class BillingSubscription(
    @SerialName("plan_name") val planName: String = "",
    @SerialName("period_days") val periodDays: Int = 0,
    /** Raw status: active, canceled, grace_period, disputed, expired ... */
    val status: String = "",
    /** The server's own label for [status]. */
    @SerialName("status_label") val statusLabel: String = "",
    val price: BillingPrice = BillingPrice(),
    @SerialName("auto_renew") val autoRenew: Boolean = false,
    @SerialName("cancel_at_period_end") val cancelAtPeriodEnd: Boolean = false,
    @SerialName("purchase_date") val purchaseDateEpochSeconds: Long = 0L,
    @SerialName("current_period_end") val currentPeriodEndEpochSeconds: Long = 0L,
    @SerialName("premium_until") val premiumUntilEpochSeconds: Long = 0L,
    /** End of the grace period after a failed renewal; 0 when none. */
    @SerialName("grace_period_ends_at") val gracePeriodEndsAtEpochSeconds: Long = 0L,
    @SerialName("premium_active") val premiumActive: Boolean = false,
    val origin: SubscriptionOrigin = SubscriptionOrigin.OTHER,
    /** Present only for a subscription billed through an app store. */
    val store: StoreSubscription? = null,
) : TrialWindow {
    /** The backend grants premium on this row now. */
    @get:JvmName("premiumActiveNow")
    val isPremiumActive: Boolean get() = premiumActive

    fun isPremiumActive(): Boolean = premiumActive

    /**
     * The end of a running trial without a store row: the current period end, else premium-until;
     * null when premium is not active or no positive time is known.
     */
    override val trialEnd: Instant?
        get() {
            val end = currentPeriodEndEpochSeconds.takeIf { it > 0L } ?: premiumUntilEpochSeconds
            return end.takeIf { origin == SubscriptionOrigin.TRIAL && store == null && premiumActive && it > 0L }
                ?.let(Instant::fromEpochSeconds)
        }

    /** Whole days left until [premiumUntilEpochSeconds], counting a started day; 0 once past. */
    val daysRemaining: Int
        get() = ((premiumUntilEpochSeconds - System.currentTimeMillis() / 1000 + 86_399) / 86_400).coerceAtLeast(0).toInt()
}

/** One past payment, with a receipt link when the provider gives one. */
@Serializable
data class BillingHistoryItem(
    val id: String = "",
    @SerialName("date") val dateEpochSeconds: Long = 0L,
    @SerialName("plan_name") val planName: String = "",
    val price: BillingPrice = BillingPrice(),
    /** paid, refunded, failed ... */
    val status: String = "",
    /** The store offer phase the payment was billed at, for store payments. */
    @SerialName("offer_phase") val offerPhase: StoreOfferPhase? = null,
    @SerialName("receipt_url") val receiptUrl: String? = null,
)

/** The account's billing slice: its subscription row (null when it never subscribed) and history. */
@Serializable
data class SubscriptionInfo(
    val subscription: BillingSubscription? = null,
    val history: List<BillingHistoryItem> = emptyList(),
)

/** A fetched [SubscriptionInfo] and when it was fetched. */
class SubscriptionSnapshot(val info: SubscriptionInfo, val fetchedAt: TimeMark)

/** How the user pays on the payment page. Rows follow this order. */
@Serializable
enum class PaymentOption { SBP, CRYPTO, WATA }

/** A checkout's answer: the payment page to open, or that premium was granted at once. */
data class CheckoutOutcome(val paymentUrl: String, val activatedImmediately: Boolean)

/** Which path a purchase in the UI goes through. */
enum class PurchaseSource { STORE, EXTERNAL }

/** Where this build may sell: through the backend's payment page, an app store, the website, or not at all. */
enum class PurchaseChannel {
    NONE, EXTERNAL, GOOGLE_PLAY, EXTERNAL_AND_GOOGLE_PLAY, APP_STORE, WEBSITE, APP_STORE_AND_WEBSITE;

    /** Some purchase is offered in the app. */
    val offersPurchase: Boolean get() = this != NONE

    /** Payments outside an app store (the backend's payment page) are allowed. */
    val allowsExternalPayment: Boolean get() = this == EXTERNAL || this == EXTERNAL_AND_GOOGLE_PLAY

    /** An app store is the only seller. */
    val sellsOnlyThroughStore: Boolean get() = this == GOOGLE_PLAY || this == APP_STORE

    /** Purchases are made on the website. */
    val sellsOnWebsite: Boolean get() = this == WEBSITE || this == APP_STORE_AND_WEBSITE

    val sellsThroughAppStore: Boolean get() = this == APP_STORE || this == APP_STORE_AND_WEBSITE
}

/** The purchase channel for the user's region. */
class PaymentRegionGate(val purchaseChannel: StateFlow<PurchaseChannel>) {
    companion object {
        /** No regional restriction: the backend's payment page. */
        val unrestricted = PaymentRegionGate(MutableStateFlow(PurchaseChannel.EXTERNAL).asStateFlow())
    }
}
