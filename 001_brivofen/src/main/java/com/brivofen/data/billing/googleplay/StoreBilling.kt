/*
 * The app-store billing seam (Google Play, App Store) and the types its paywall and restore UI read.
 * Desktop has no store: its graph passes `storeBilling = null`, so nothing here is implemented on
 * desktop; the types exist for the shared UI that branches on them.
 */
package com.brivofen.data.billing.googleplay

import com.brivofen.core.error.AppError
import com.brivofen.data.billing.StoreProvider
import kotlinx.coroutines.flow.StateFlow

/** Why the store can't sell right now. */
enum class StoreUnavailableReason { BILLING_UNAVAILABLE, NOT_SUPPORTED, NOT_ALLOWED, NO_PRODUCTS, ERROR }

/** A one-line message the store paywall shows above its plans. */
enum class StoreNotice { OTHER_ACCOUNT, PURCHASE_PENDING }

/** An intro phase of a store offer: a free trial or a discounted first period. */
data class StoreIntroOffer(
    /** The store's id of the intro offer, passed back to [StoreBilling.purchase]. */
    val offerId: String,
    val isFreeTrial: Boolean,
    val freeTrialDays: Int?,
    val periods: Int,
    /** ISO 8601 period of one intro period, e.g. P1M. */
    val billingPeriod: String,
    val priceAmountMicros: Long,
    val formattedPrice: String,
)

/** One purchasable store offer of a base plan. */
data class StoreOffer(
    /** The store product (subscription) id. */
    val planId: String,
    val basePlanId: String,
    /** ISO 8601 billing period, e.g. P1M, P6M, P1Y. */
    val billingPeriod: String,
    val priceAmountMicros: Long,
    val priceCurrencyCode: String,
    val formattedPrice: String,
    val intro: StoreIntroOffer?,
)

/** The store's catalogue of offers. */
sealed interface StoreCatalog {
    data object Loading : StoreCatalog
    data class Unavailable(val reason: StoreUnavailableReason) : StoreCatalog
    data class Ready(val offers: List<StoreOffer>) : StoreCatalog
}

/** Progress of a restore of earlier store purchases. */
sealed interface StoreRestoreState {
    data object Idle : StoreRestoreState
    data object Restoring : StoreRestoreState
    data object Restored : StoreRestoreState
    data object NothingToRestore : StoreRestoreState
    data class Failed(val error: AppError) : StoreRestoreState
}

/** A platform's app-store billing. */
interface StoreBilling {
    val provider: StoreProvider
    val catalog: StateFlow<StoreCatalog>
    val notice: StateFlow<StoreNotice?>
    val restoreState: StateFlow<StoreRestoreState>

    /** The store holds a subscription of this account that is suspended (payment on hold, paused). */
    val suspendedSubscription: StateFlow<Boolean>

    /** A store purchase was made but not yet confirmed by the backend. */
    val hasUnconfirmedPurchase: StateFlow<Boolean>

    /** The store can restore earlier purchases. */
    val restoreSupported: Boolean

    fun refreshCatalog()
    fun purchase(basePlanId: String, offerId: String?)
    fun checkStatus()
    fun restorePurchases()

    /** Clears [notice]. */
    fun dismissNotice()
    fun dismissRestoreResult()

    /** Opens the store's subscription management, at [manageUrl] when the store gave one. */
    fun openSubscriptionCenter(manageUrl: String?)
    fun openPaymentSettings()
}
