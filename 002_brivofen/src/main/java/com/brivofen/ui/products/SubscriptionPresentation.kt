package com.brivofen.ui.products

import com.brivofen.data.billing.BillingSubscription
import com.brivofen.data.billing.PurchaseSource
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.StoreSubscription
import com.brivofen.data.billing.StoreSubscriptionState
import com.brivofen.data.billing.SubscriptionOrigin
import com.brivofen.data.devices.DevicesMeta
import com.brivofen.data.subscription.Tier
import com.brivofen.data.whitelist.WhitelistQuota
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_status_active
import com.brivofen.ui.resources.billing_status_canceled
import com.brivofen.ui.resources.billing_status_expired
import com.brivofen.ui.resources.billing_status_retrying
import com.brivofen.ui.resources.billing_status_review
import com.brivofen.ui.resources.play_sub_active_until
import com.brivofen.ui.resources.play_sub_canceled
import com.brivofen.ui.resources.play_sub_canceled_plain
import com.brivofen.ui.resources.play_sub_grace
import com.brivofen.ui.resources.play_sub_neutral
import com.brivofen.ui.resources.play_sub_on_hold
import com.brivofen.ui.resources.play_sub_paused
import com.brivofen.ui.resources.play_sub_renews_on
import com.brivofen.ui.resources.play_sub_status_on_hold
import com.brivofen.ui.resources.play_sub_status_paused
import com.brivofen.ui.resources.play_sub_status_pending
import kotlin.time.Instant

/**
 * Read-only helpers for billing status presentation.
 */

/** Whether checkout starts should be accepted for the active build/profile capability mix. */
val ProductsBillingModel.checkoutEnabled: Boolean
    get() = webCheckoutAvailable && canReadBilling

/** External payment start requires external payments to be available and billing to be readable. */
val ProductsBillingModel.externalCheckoutEnabled: Boolean
    get() = externalPaymentsAvailable && canReadBilling

/** Checkout is enabled and not handled by external payments. */
val ProductsBillingModel.storeCheckout: Boolean
    get() = checkoutEnabled && !externalCheckoutEnabled

/** Purchase phase that is actually visible to the current capabilities and selected purchase source. */
val ProductsBillingModel.visiblePurchase: PurchaseState
    get() = when (purchaseSource) {
        // An external purchase phase is visible only while external checkout is enabled; otherwise
        // a stale phase reads as Idle.
        PurchaseSource.EXTERNAL -> if (externalCheckoutEnabled) purchase else PurchaseState.Idle
        // A store purchase phase needs only readable billing, not web checkout.
        PurchaseSource.STORE -> if (canReadBilling) purchase else PurchaseState.Idle
    }

/** Current purchase operation is safe for a new checkout start. */
private val ProductsBillingModel.purchaseIdle: Boolean
    get() = visiblePurchase.let { it == PurchaseState.Idle || it == PurchaseState.CheckingOut }

/** Store suspension applies: billing is readable and there is neither a store subscription nor active Premium. */
val ProductsBillingModel.showsStoreSuspended: Boolean
    get() {
        // With no subscription info loaded, suspension never shows. Info without a row can still
        // show it, because both null checks below pass.
        val info = state.subscription ?: return false
        val row = info.subscription
        return storeSuspended &&
            canReadBilling &&
            row?.store == null &&
            row?.isPremiumActive != true
    }

/** Premium card tap target: open the paywall only when checkout is enabled, with no store subscription and no store suspension. */
val ProductsBillingModel.tileOpensPaywall: Boolean
    get() = checkoutEnabled && state.subscription?.subscription?.store == null && !showsStoreSuspended

/** A subscription refresh failed while earlier subscription details are still present. */
val ProductsBillingModel.detailsRefreshFailed: Boolean
    get() = state.subscriptionError != null && state.subscription?.subscription != null

/** Renewal truth for store subscriptions only. */
val StoreSubscription.renewsAutomatically: Boolean
    get() = autoRenew && state == StoreSubscriptionState.ACTIVE

/** Effective renewal: the store's state when present, otherwise an active status with auto-renew and no cancel at period end. */
val BillingSubscription.renews: Boolean
    get() = store?.renewsAutomatically ?: (status == STATUS_ACTIVE && autoRenew && !cancelAtPeriodEnd)

/**
 * End of an app-granted, store-less Premium trial: the current period end, or the Premium-until
 * anchor when the period end is unset; null when this is not an active trial.
 */
val BillingSubscription.trialEnd: Instant?
    get() = (currentPeriodEndEpochSeconds.takeIf { it > 0L } ?: premiumUntilEpochSeconds)
        .takeIf { origin == SubscriptionOrigin.TRIAL && store == null && isPremiumActive && it > 0L }
        ?.let { Instant.fromEpochSeconds(it) }

/** Notice for an active non-store subscription, derived from its backend status. */
val BillingSubscription.notice: SubscriptionNotice?
    get() {
        // Store-backed or inactive subscriptions never get a notice; their state comes from the
        // store pill and status instead.
        if (store != null || !isPremiumActive) return null
        return when (status) {
            STATUS_CANCELED -> SubscriptionNotice.Canceled
            STATUS_GRACE_PERIOD -> SubscriptionNotice.Grace
            STATUS_DISPUTED -> SubscriptionNotice.Disputed
            else -> null
        }
    }

/** The subscription originated from a payment. */
private val BillingSubscription.paidFor: Boolean
    get() = origin == SubscriptionOrigin.PAYMENT

/**
 * Price shows only for paid or store-backed, active subscriptions with a specified price, so app
 * trials hide it.
 */
private val BillingSubscription.showsPrice: Boolean
    get() = (paidFor || store != null) && isPremiumActive && price.isSpecified

/** Auto-renew row: active, not in grace, and not an app trial unless store-backed. */
private val BillingSubscription.showsAutoRenew: Boolean
    get() = isPremiumActive && notice != SubscriptionNotice.Grace &&
        (origin != SubscriptionOrigin.TRIAL || store != null)

/**
 * Title-row pill for Premium, or null when nothing should show. Priority:
 *   1. a store subscription — per its store state;
 *   2. an account subscription row — its status, else its `statusLabel` or raw `status`;
 *   3. no subscription info at all while the tier is Premium — Active.
 * Anything else → null.
 */
fun productPillOf(model: ProductsBillingModel): ProductPill? {
    val entitlement = model.state.subscription
    val subscription = entitlement?.subscription
    // A store subscription takes priority over the backend status; the return exits productPillOf
    // from inside let.
    subscription?.store?.let { store -> return storePill(subscription, store) }
    if (subscription != null) return statusPill(subscription)
    // Info that is present but has no row yields no pill, even for a Premium tier.
    if (entitlement == null && model.tier is Tier.Premium) return ProductPill(Res.string.billing_status_active, "", PillTone.Accent)
    return null
}

/**
 * Pill for an account subscription row, from its backend status. A row without active Premium is
 * shown as expired.
 */
private fun statusPill(sub: BillingSubscription): ProductPill? {
    if (!sub.isPremiumActive) {
        return ProductPill(Res.string.billing_status_expired, "", PillTone.Neutral)
    }
    return when (sub.status) {
        STATUS_ACTIVE -> ProductPill(Res.string.billing_status_active, "", PillTone.Accent)
        STATUS_CANCELED -> ProductPill(Res.string.billing_status_canceled, "", PillTone.Neutral)
        STATUS_GRACE_PERIOD -> ProductPill(Res.string.billing_status_retrying, "", PillTone.Alert)
        STATUS_DISPUTED -> ProductPill(Res.string.billing_status_review, "", PillTone.Neutral)
        else -> {
            // A blank label falls back to the raw status. If that is also null or blank, no pill
            // is shown.
            val display = sub.statusLabel.takeIf(String::isNotBlank) ?: sub.status
            if (display.isNullOrBlank()) null else ProductPill(null, display, PillTone.Neutral)
        }
    }
}

/**
 * Pill from the store subscription's lifecycle state. Premium display remains gated by `isPremiumActive`.
 */
private fun storePill(sub: BillingSubscription, store: StoreSubscription): ProductPill = when (store.state) {
    // EXPIRED always yields the expired pill. UNKNOWN is shown like ACTIVE while Premium is
    // active.
    StoreSubscriptionState.ACTIVE,
    StoreSubscriptionState.CANCELED,
    StoreSubscriptionState.EXPIRED,
    StoreSubscriptionState.UNKNOWN,
    -> if (sub.isPremiumActive && store.state != StoreSubscriptionState.EXPIRED) {
        if (store.state == StoreSubscriptionState.CANCELED) {
            ProductPill(Res.string.billing_status_canceled, "", PillTone.Neutral)
        } else {
            ProductPill(Res.string.billing_status_active, "", PillTone.Accent)
        }
    } else {
        ProductPill(Res.string.billing_status_expired, "", PillTone.Neutral)
    }
    StoreSubscriptionState.IN_GRACE_PERIOD -> ProductPill(Res.string.billing_status_retrying, "", PillTone.Alert)
    StoreSubscriptionState.ON_HOLD -> ProductPill(Res.string.play_sub_status_on_hold, "", PillTone.Alert)
    StoreSubscriptionState.PAUSED -> ProductPill(Res.string.play_sub_status_paused, "", PillTone.Neutral)
    StoreSubscriptionState.PENDING -> ProductPill(Res.string.play_sub_status_pending, "", PillTone.Neutral)
}

/**
 * What the management overview shows. A subscription row owns the card (`Details`); with no subscription
 * info while the tier is Premium it is `Loading`, or `Unavailable` once the load failed. Without readable
 * billing a Premium tier shows the sign-in prompt; everything else shows nothing.
 */
fun subscriptionOverviewOf(model: ProductsBillingModel): SubscriptionOverview {
    val subscription = model.state.subscription?.subscription
    return when {
        // Readable billing is checked first, so cached details never show without it.
        !model.canReadBilling -> if (model.tier is Tier.Premium) SubscriptionOverview.SignedOut else SubscriptionOverview.Hidden
        subscription != null -> SubscriptionOverview.Details(subscription)
        // Info that is present with no row falls through to Hidden, not Loading.
        model.state.subscription == null && model.tier is Tier.Premium ->
            if (model.state.subscriptionError != null) SubscriptionOverview.Unavailable else SubscriptionOverview.Loading
        else -> SubscriptionOverview.Hidden
    }
}

/**
 * The one page-level action. None while checkout is disabled or a purchase phase is in flight.
 */
fun overviewCtaOf(model: ProductsBillingModel): OverviewCta {
    val entitlement = model.state.subscription
    val subscription = entitlement?.subscription
    // CheckingOut counts as idle here, so the action stays available during checkout. Any other
    // visible phase suppresses it.
    if (!model.checkoutEnabled || !model.purchaseIdle) return OverviewCta.None
    // No subscription info yet: offer a details retry only after a failed load.
    if (entitlement == null) {
        // Only an error with no info offers a retry; no info and no error means still loading.
        return if (model.state.subscriptionError != null) OverviewCta.RetryDetails else OverviewCta.None
    }
    // A store subscription or a store suspension gets no overview action.
    if (subscription?.store != null || model.showsStoreSuspended) return OverviewCta.None
    // Without active Premium, or during an app trial, offer Plus; an active subscription may be extended.
    if (subscription == null || !subscription.isPremiumActive) return OverviewCta.GetPlus
    // Trial is checked before status, so an active trial gets GetPlus rather than Extend.
    return when {
        subscription.origin == SubscriptionOrigin.TRIAL -> OverviewCta.GetPlus
        subscription.status == STATUS_ACTIVE -> OverviewCta.Extend
        else -> OverviewCta.None
    }
}

/**
 * The at-a-glance facts rows, ready to render: purchase date → price → renewal → devices → whitelist
 * traffic quota. Device meta without a reported limit (`limitReported=false`) is omitted.
 */
fun detailRowsOf(
    sub: BillingSubscription,
    devices: DevicesMeta?,
    canOpenDevices: Boolean,
    whitelistQuota: WhitelistQuota? = null,
): List<DetailRow> = buildList {
    if (sub.paidFor && sub.purchaseDateEpochSeconds > 0L) add(DetailRow.Since(sub.purchaseDateEpochSeconds))
    if (sub.showsPrice) add(DetailRow.Price(sub.price))
    // A store-backed row shows the store's raw autoRenew flag whatever its state. Without a store,
    // the effective renewal is used.
    if (sub.showsAutoRenew) add(DetailRow.AutoRenew(sub.store?.autoRenew ?: sub.renews))
    // limitReported == true also rules out null devices, which lets the smart cast below work.
    if (sub.isPremiumActive && canOpenDevices && devices?.limitReported == true) {
        add(DetailRow.Devices(devices.used, devices.limit))
    }
    if (sub.isPremiumActive && whitelistQuota != null && whitelistQuota.isShown) {
        add(DetailRow.WhitelistTraffic(whitelistQuota))
    }
}

/**
 * The status row for a store subscription. The renewal date comes from the store; an access-until date
 * (store date, else the Premium-until anchor) is shown only while Premium is active.
 */
fun storeStatusOf(sub: BillingSubscription, store: StoreSubscription): StoreStatus {
    // The store date wins. Otherwise Premium-until counts only when positive. Example: store date
    // null, premiumUntil 1700000000 → 1700000000; premiumUntil 0 → null.
    val date = store.renewsOrExpiresAtEpochSeconds ?: sub.premiumUntilEpochSeconds.takeIf { it > 0L }
    val authorizesAccess = date != null && sub.isPremiumActive
    return when (store.state) {
        StoreSubscriptionState.ACTIVE -> {
            // The renewal date never falls back to Premium-until. With auto-renew but no store
            // date the status stays neutral.
            val renewal = store.renewsOrExpiresAtEpochSeconds
            when {
                store.autoRenew && renewal != null -> StoreStatus(Res.string.play_sub_renews_on, renewal, false)
                // The access-until date may be the Premium-until fallback, not the store date.
                !store.autoRenew && authorizesAccess -> StoreStatus(Res.string.play_sub_active_until, date, false)
                else -> StoreStatus(Res.string.play_sub_neutral, null, false)
            }
        }
        StoreSubscriptionState.CANCELED -> if (authorizesAccess) {
            StoreStatus(Res.string.play_sub_canceled, date, false)
        } else {
            StoreStatus(Res.string.play_sub_canceled_plain, null, false)
        }
        // Grace and on hold are the only states that pass true as the last argument.
        StoreSubscriptionState.IN_GRACE_PERIOD -> StoreStatus(Res.string.play_sub_grace, null, true)
        StoreSubscriptionState.ON_HOLD -> StoreStatus(Res.string.play_sub_on_hold, null, true)
        StoreSubscriptionState.PAUSED -> StoreStatus(Res.string.play_sub_paused, null, false)
        StoreSubscriptionState.PENDING, StoreSubscriptionState.EXPIRED, StoreSubscriptionState.UNKNOWN ->
            StoreStatus(Res.string.play_sub_neutral, null, false)
    }
}

/** Backend subscription statuses. */
private const val STATUS_ACTIVE = "active"
/**
 * Compared by exact, case-sensitive string equality against the backend status. Other values fall
 * through to each caller's else branch.
 */
private const val STATUS_CANCELED = "canceled"

/** Backend lifecycle statuses with bespoke text. */
private const val STATUS_GRACE_PERIOD = "grace_period"
/**
 * Used both for notices and pills. A status outside these four shows its label or raw text in the
 * pill.
 */
private const val STATUS_DISPUTED = "disputed"
