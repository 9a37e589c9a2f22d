/*
 * Chooses per-store strings, error values and management actions for the subscription screens.
 * StoreProvider.copy picks one StoreCopy object per provider, and storeCallActionOf reads its
 * manageCta, so the manage button's label always follows the subscription's own provider. The two
 * errorFor overloads turn a StoreUnavailableReason or a StoreNotice into an AppError.Billing, with
 * App Store cases going to AppStore-prefixed variants and Google Play to the generic Store ones.
 * retriable lets a caller decide whether offering a retry after an unavailable reason makes sense.
 * Each action holds a lambda that runs only when handed a StoreBilling, so building an action
 * opens nothing by itself.
 */
package com.brivofen.ui.products

import com.brivofen.core.error.AppError
import com.brivofen.data.billing.StoreProvider
import com.brivofen.data.billing.StoreSubscription
import com.brivofen.data.billing.StoreSubscriptionState
import com.brivofen.data.billing.googleplay.StoreBilling
import com.brivofen.data.billing.googleplay.StoreNotice
import com.brivofen.data.billing.googleplay.StoreUnavailableReason
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.app_store_sub_update_payment
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringResource

/**
 * The store-identified strings of the subscription screens. Each store supplies its own copy:
 *  - App Store: [AppStoreCopy].
 *  - Google Play: [GooglePlayCopy].
 */
internal interface StoreCopy {
    // Status lines for store-synced subscriptions.
    val renewsOn: StringResource
    val activeUntil: StringResource
    val grace: StringResource
    val canceled: StringResource
    val canceledPlain: StringResource
    val paymentSuspended: StringResource
    val neutral: StringResource

    // Management button and banners.
    val manageCta: StringResource
    val managedElsewhere: StringResource
    val manageOnOtherDevice: StringResource
    val bannerNeutral: StringResource

    // Notes around the purchase flow.
    val ctaNote: StringResource
    val extendNote: StringResource
    val trialNote: StringResource

    // The fine print under the plan picker.
    val termsMonthly: StringResource
    val termsSemiannual: StringResource
    val termsYearly: StringResource

    // Payment terms for intro prices; null where the store has none.
    val introTermsMonthly: StringResource?
    val introTermsYearly: StringResource?

    // Payment terms for trials, by number of days; null where the store has none.
    val trialTermsMonthly: PluralStringResource?
    val trialTermsYearly: PluralStringResource?

    // The trial badge's own line.
    val trialNoteFreeTrial: StringResource
}

/** The copy for this store. A single entry point so the screen files don't branch on provider. */
internal val StoreProvider.copy: StoreCopy
    get() = when (this) {
        // The when has no else branch, so adding a StoreProvider value stops compilation until its
        // copy object is chosen here.
        StoreProvider.APP_STORE -> AppStoreCopy
        StoreProvider.GOOGLE_PLAY -> GooglePlayCopy
    }

/**
 * Maps a [StoreUnavailableReason] to the client error so the message matches the cause:
 *  - [StoreUnavailableReason.NOT_SUPPORTED] / [StoreUnavailableReason.NOT_ALLOWED] on Google Play →
 *    [AppError.Billing.StoreNotSupported].
 *  - [StoreUnavailableReason.BILLING_UNAVAILABLE] → [AppError.Billing.StoreUnavailable].
 *  - [StoreUnavailableReason.NO_PRODUCTS] → [AppError.Billing.StoreItemUnavailable].
 *  - [StoreUnavailableReason.ERROR] → [AppError.Billing.StoreError].
 */
internal fun StoreProvider.errorFor(reason: StoreUnavailableReason): AppError.Billing = when (this) {
    // Both inner whens list every StoreUnavailableReason without an else, so a new reason must be
    // mapped for each store; for example, NOT_ALLOWED gives StoreNotSupported on Google Play but
    // AppStoreNotAllowed on the App Store.
    StoreProvider.GOOGLE_PLAY -> when (reason) {
        StoreUnavailableReason.BILLING_UNAVAILABLE -> AppError.Billing.StoreUnavailable
        StoreUnavailableReason.NOT_SUPPORTED,
        StoreUnavailableReason.NOT_ALLOWED -> AppError.Billing.StoreNotSupported
        // NO_PRODUCTS counts as retriable, so this item-unavailable error can be shown alongside a
        // retry; only NOT_SUPPORTED and NOT_ALLOWED are treated as dead ends.
        StoreUnavailableReason.NO_PRODUCTS -> AppError.Billing.StoreItemUnavailable
        StoreUnavailableReason.ERROR -> AppError.Billing.StoreError
    }
    // On the App Store "not supported" shares the unavailable message; "not allowed" has its own.
    StoreProvider.APP_STORE -> when (reason) {
        StoreUnavailableReason.BILLING_UNAVAILABLE,
        StoreUnavailableReason.NOT_SUPPORTED -> AppError.Billing.AppStoreUnavailable
        StoreUnavailableReason.NOT_ALLOWED -> AppError.Billing.AppStoreNotAllowed
        StoreUnavailableReason.NO_PRODUCTS -> AppError.Billing.AppStoreItemUnavailable
        StoreUnavailableReason.ERROR -> AppError.Billing.AppStoreError
    }
}

/**
 * Whether trying again can do anything: the "not supported/allowed" reasons are dead ends.
 */
internal val StoreUnavailableReason.retriable: Boolean
    get() = this != StoreUnavailableReason.NOT_SUPPORTED && this != StoreUnavailableReason.NOT_ALLOWED

/**
 * Maps a soft purchase notice (no error code to translate) to the store-specific message.
 */
internal fun StoreProvider.errorFor(notice: StoreNotice): AppError.Billing = when (notice) {
    // Only APP_STORE gets the AppStore-prefixed error here; every other provider, Google Play
    // included, falls through to the generic Store variant, so a new provider would get the Google
    // Play wording without any compile error.
    StoreNotice.OTHER_ACCOUNT ->
        if (this == StoreProvider.APP_STORE) AppError.Billing.AppStoreOtherAccount else AppError.Billing.StoreOtherAccount
    // The when over StoreNotice has no else branch, so a new notice fails compilation until it is
    // handled; for example, PURCHASE_PENDING on Google Play yields StorePurchasePending.
    StoreNotice.PURCHASE_PENDING ->
        if (this == StoreProvider.APP_STORE) AppError.Billing.AppStorePurchasePending else AppError.Billing.StorePurchasePending
}

/**
 * The button that manages a store subscription: labelled with the store's manage text, it opens the
 * store's subscription center at the subscription's manage URL.
 */
internal fun storeCallActionOf(store: StoreSubscription): StoreCallAction = StoreCallAction(
    label = store.provider.copy.manageCta,
    run = { billing: StoreBilling -> billing.openSubscriptionCenter(store.manageUrl) },
)

/**
 * The "fix the payment" shortcut, present only for the App Store in a payment-problem state (grace or
 * retry). `null` for Google Play and for a healthy App-Store subscription.
 */
internal fun storePaymentActionOf(store: StoreSubscription): StoreCallAction? =
    if (store.provider == StoreProvider.APP_STORE &&
        (store.state == StoreSubscriptionState.IN_GRACE_PERIOD || store.state == StoreSubscriptionState.IN_BILLING_RETRY)
    ) {
        // The lambda uses nothing from store, so it opens the store's general payment settings
        // rather than a page for this subscription; for example, an App Store subscription in
        // IN_BILLING_RETRY gets this action, while one in any other state gets null.
        StoreCallAction(label = Res.string.app_store_sub_update_payment, run = { billing: StoreBilling -> billing.openPaymentSettings() })
    } else {
        null
    }
