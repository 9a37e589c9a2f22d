/*
 * Works out what the products screen's subscription card shows, using a ProductsBillingModel and
 * the BillingSubscription it holds. The model's extension properties check capabilities such as
 * billing read access, web checkout and external payments, and the top-level functions use them to
 * pick the status pill, overview state, single call-to-action, detail rows and store status line.
 * When a subscription has a store row, the store's own state and prices take precedence over the
 * raw status strings. Everything here is a pure read of its inputs, with no shared state and no
 * required call order.
 */
package com.brivofen.ui.products

import com.brivofen.data.billing.BillingPrice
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
import com.brivofen.ui.resources.play_sub_paused
import com.brivofen.ui.resources.play_sub_status_on_hold
import com.brivofen.ui.resources.play_sub_status_paused
import com.brivofen.ui.resources.play_sub_status_pending
import kotlin.time.Instant

/**
 * Raw [BillingSubscription.status] values the card branches on. Statuses not listed here fall back to
 * the server's [BillingSubscription.statusLabel].
 */
private const val STATUS_ACTIVE = "active"

private const val STATUS_CANCELED = "canceled"

/**
 * Besides its pill, this status also yields the Grace notice, which hides the auto-renew row in
 * detailRowsOf.
 */
private const val STATUS_GRACE_PERIOD = "grace_period"

private const val STATUS_DISPUTED = "disputed"

/** Web checkout is usable: it is available and billing can be read. */
val ProductsBillingModel.checkoutEnabled: Boolean
    get() = webCheckoutAvailable && canReadBilling

/** Whether checkout goes through the external-payments path: it is available and billing can be read. */
val ProductsBillingModel.externalCheckoutEnabled: Boolean
    get() = externalPaymentsAvailable && canReadBilling

/** The store checkout path: checkout is enabled but the external-payments path is not. */
val ProductsBillingModel.storeCheckout: Boolean get() = checkoutEnabled && !externalCheckoutEnabled

/**
 * The view's billing submit phase, or Idle outside the runtime capability the active checkout path needs.
 */
val ProductsBillingModel.visiblePurchase: PurchaseState
    get() {
        // The store path needs only read access, while the external path needs
        // externalCheckoutEnabled, which already includes canReadBilling. For example, an EXTERNAL
        // source with externalPaymentsAvailable false is reported as Idle even mid-checkout.
        val allowed = when (purchaseSource) {
            PurchaseSource.STORE -> canReadBilling
            PurchaseSource.EXTERNAL -> externalCheckoutEnabled
        }
        // Because of this masking, purchaseIdle and overviewCtaOf treat a purchase on an unusable
        // path as not in flight.
        return if (allowed) purchase else PurchaseState.Idle
    }

/** No purchase blocks a new offer; a checkout that is only being opened counts as idle. */
private val ProductsBillingModel.purchaseIdle: Boolean
    get() = visiblePurchase.let { it == PurchaseState.Idle || it == PurchaseState.CheckingOut }

/**
 * Whether the store-suspended state shows: the model reports a store suspension, billing can be read,
 * and the loaded subscription has neither a store row nor active premium. False while no subscription
 * slice is loaded.
 */
val ProductsBillingModel.showsStoreSuspended: Boolean
    get() {
        // An unloaded slice gives false. A loaded slice with a null subscription passes both row
        // checks below, so a reported suspension still shows.
        val info = state.subscription ?: return false
        val sub = info.subscription
        return storeSuspended &&
            canReadBilling &&
            sub?.store == null &&
            sub?.isPremiumActive != true
    }

/**
 * Whether the tile opens the paywall: checkout is enabled, the account has no store subscription, and
 * no store suspension is shown.
 */
val ProductsBillingModel.tileOpensPaywall: Boolean
    get() {
        val sub = state.subscription?.subscription
        // Before any slice loads, sub is null and showsStoreSuspended is false, so only
        // checkoutEnabled decides.
        return checkoutEnabled && sub?.store == null && !showsStoreSuspended
    }

/** A subscription is loaded but the latest subscription refresh failed. */
val ProductsBillingModel.detailsRefreshFailed: Boolean
    get() = state.subscriptionError != null && state.subscription?.subscription != null

/** A store subscription renews while it is `ACTIVE` with auto-renew on. */
val StoreSubscription.renewsAutomatically: Boolean
    get() = state == StoreSubscriptionState.ACTIVE && autoRenew

/**
 * Whether a subscription will renew. A store-billed row follows [renewsAutomatically]; otherwise the
 * `status`/`autoRenew`/`cancelAtPeriodEnd` trio decides.
 */
val BillingSubscription.renews: Boolean
    get() = store?.renewsAutomatically
        ?: (status == STATUS_ACTIVE && autoRenew && !cancelAtPeriodEnd)

/**
 * The end of a running trial without a store row, or null. Taken from the current period end, else the
 * premium-until time. Null when premium is not active or no positive time is known.
 */
val BillingSubscription.trialEnd: Instant?
    get() {
        // A non-positive period end falls back to premium-until. For example, a period end of 0
        // and a premium-until of 1700000000 uses 1700000000. The later positive check rejects a
        // non-positive fallback.
        val end = currentPeriodEndEpochSeconds.takeIf { it > 0L } ?: premiumUntilEpochSeconds
        return end
            .takeIf { origin == SubscriptionOrigin.TRIAL && store == null && isPremiumActive && it > 0L }
            ?.let(Instant::fromEpochSeconds)
    }

/** The notice for a store-less, premium-active subscription in a canceled, grace or disputed status. */
val BillingSubscription.notice: SubscriptionNotice?
    get() = takeIf { store == null && isPremiumActive }?.let {
        // The takeIf has already returned null for store-billed or inactive rows, so status is
        // only read for store-less active premium.
        when (this.status) {
            STATUS_CANCELED -> SubscriptionNotice.Canceled
            STATUS_GRACE_PERIOD -> SubscriptionNotice.Grace
            STATUS_DISPUTED -> SubscriptionNotice.Disputed
            else -> null
        }
    }

/** A payment-derived origin. */
private val BillingSubscription.paidFor: Boolean get() = origin == SubscriptionOrigin.PAYMENT

/**
 * Whether the card may show this plan's own price: paid for or store-billed, premium active, and a
 * specified price.
 */
private val BillingSubscription.showsPrice: Boolean
    get() = (paidFor || store != null) && isPremiumActive && price.isSpecified()

/**
 * This plan's price: the store's renewal price while premium is active, otherwise [price] when
 * [showsPrice] holds and the store reports no offer phase.
 */
private val BillingSubscription.planPrice: BillingPrice?
    get() {
        // A store renewal price wins whenever premium is active, whether or not showsPrice holds.
        val renewal = store?.renewalPrice?.takeIf { isPremiumActive }
        val phaseKnown = store?.offerPhase != null
        // Any store offer phase suppresses the plain price. For example, a store row with an offer
        // phase but no renewal price yields null, so no price row is shown.
        return renewal ?: price.takeIf { showsPrice && !phaseKnown }
    }

/**
 * Whether the auto-renew row shows: premium active, not in grace, and not a trial without a store row.
 */
private val BillingSubscription.showsAutoRenew: Boolean
    get() = isPremiumActive &&
        notice != SubscriptionNotice.Grace &&
        (origin != SubscriptionOrigin.TRIAL || store != null)

/**
 * The status pill: the store pill when the store row provides one, else one from the subscription
 * status. With no subscription row loaded, a premium tier shows Active only while no slice is loaded.
 */
fun productPillOf(model: ProductsBillingModel): ProductPill? {
    val info = model.state.subscription
    val sub = info?.subscription

    // A pill derived from the store row takes precedence over the subscription's status string.
    if (sub != null) {
        val store = sub.store
        if (store != null) {
            val pill = storePill(sub, store)
            if (pill != null) return pill
        }
    }

    // The order matters here. A loaded slice with no subscription row returns null even for a
    // premium tier; the tier fallback applies only before the slice arrives.
    return when {
        sub != null -> statusPill(sub)
        info != null -> null
        model.tier is Tier.Premium -> ProductPill(Res.string.billing_status_active, "", PillTone.Accent)
        else -> null
    }
}

private fun statusPill(sub: BillingSubscription): ProductPill? {
    // Lost access shows Expired whatever the status string says, so a "canceled" row without
    // premium shows Expired.
    if (!sub.isPremiumActive) return ProductPill(Res.string.billing_status_expired, "", PillTone.Neutral)
    // An unlisted status uses the server label, then the raw status, and gives no pill when both
    // are blank.
    return when (sub.status) {
        STATUS_ACTIVE -> ProductPill(Res.string.billing_status_active, "", PillTone.Accent)
        STATUS_CANCELED -> ProductPill(Res.string.billing_status_canceled, "", PillTone.Neutral)
        STATUS_GRACE_PERIOD -> ProductPill(Res.string.billing_status_retrying, "", PillTone.Alert)
        STATUS_DISPUTED -> ProductPill(Res.string.billing_status_review, "", PillTone.Neutral)
        else -> sub.statusLabel.ifBlank { sub.status }
            .ifBlank { null }
            ?.let { ProductPill(null, it, PillTone.Neutral) }
    }
}

/**
 * Pill for the store's own lifecycle state. Payment holds, pauses and pending purchases get their own
 * pill; the other states read by premium access, where expired and revoked always show as expired.
 */
private fun storePill(sub: BillingSubscription, store: StoreSubscription): ProductPill? {
    // This when covers every StoreSubscriptionState without an else, so a new state must get a
    // branch here and in storeStatusOf.
    val pill = when (store.state) {
        StoreSubscriptionState.IN_GRACE_PERIOD ->
            ProductPill(Res.string.billing_status_retrying, "", PillTone.Alert)
        StoreSubscriptionState.IN_BILLING_RETRY,
        StoreSubscriptionState.ON_HOLD -> ProductPill(Res.string.play_sub_status_on_hold, "", PillTone.Alert)
        StoreSubscriptionState.PAUSED -> ProductPill(Res.string.play_sub_status_paused, "", PillTone.Neutral)
        StoreSubscriptionState.PENDING -> ProductPill(Res.string.play_sub_status_pending, "", PillTone.Neutral)
        StoreSubscriptionState.ACTIVE,
        StoreSubscriptionState.CANCELED,
        StoreSubscriptionState.EXPIRED,
        StoreSubscriptionState.REVOKED,
        StoreSubscriptionState.UNKNOWN -> when {
            // Traced: CANCELED with premium active gives Canceled, UNKNOWN with premium active
            // gives Active, and ACTIVE without premium gives Expired.
            sub.isPremiumActive &&
                store.state != StoreSubscriptionState.EXPIRED &&
                store.state != StoreSubscriptionState.REVOKED -> {
                if (store.state == StoreSubscriptionState.CANCELED) {
                    ProductPill(Res.string.billing_status_canceled, "", PillTone.Neutral)
                } else {
                    ProductPill(Res.string.billing_status_active, "", PillTone.Accent)
                }
            }

            else -> ProductPill(Res.string.billing_status_expired, "", PillTone.Neutral)
        }
    }
    return pill
}

/**
 * What the subscription overview draws. Without billing access a premium tier shows the signed-out
 * state; a loaded row shows its details; a premium tier with no slice yet loads, or shows unavailable
 * after a failed read.
 */
fun subscriptionOverviewOf(model: ProductsBillingModel): SubscriptionOverview {
    val info = model.state.subscription
    val sub = info?.subscription
    val premium = model.tier is Tier.Premium
    // Billing access is checked first, so a loaded row never shows Details without it.
    return when {
        !model.canReadBilling -> {
            if (premium) SubscriptionOverview.SignedOut else SubscriptionOverview.Hidden
        }
        sub != null -> SubscriptionOverview.Details(sub)
        info != null -> SubscriptionOverview.Hidden
        // The error only matters before any slice exists; once info is non-null the branch above
        // has already decided.
        premium && model.state.subscriptionError != null -> SubscriptionOverview.Unavailable
        premium -> SubscriptionOverview.Loading
        else -> SubscriptionOverview.Hidden
    }
}

/**
 * The overview's single offer. Needs [checkoutEnabled] and no purchase in flight; a store subscription
 * or a shown store suspension gets none.
 */
fun overviewCtaOf(model: ProductsBillingModel): OverviewCta {
    val info = model.state.subscription
    val sub = info?.subscription
    // The capability and in-flight gate runs before anything else, so a purchase beyond
    // CheckingOut suppresses even RetryDetails.
    if (!(model.checkoutEnabled && model.purchaseIdle)) return OverviewCta.None
    // With no slice, a retry is offered only after a failed read; otherwise nothing is offered
    // while the slice is loading.
    if (info == null) {
        val backupOffer =
            if (model.state.subscriptionError != null) OverviewCta.RetryDetails else OverviewCta.None
        return backupOffer
    }
    if (sub?.store != null) return OverviewCta.None
    if (model.showsStoreSuspended) return OverviewCta.None
    // A loaded slice without a subscription row means the account has never subscribed, so it gets
    // the basic offer.
    if (sub == null) return OverviewCta.GetPlus
    // Traced: an active trial gets GetPlus, an active paid row with status "active" gets Extend,
    // an active row in canceled, grace or disputed status gets None, and lapsed premium gets
    // GetPlus again.
    val cornerOffer = when {
        sub.isPremiumActive -> when {
            sub.origin == SubscriptionOrigin.TRIAL -> OverviewCta.GetPlus
            sub.status == STATUS_ACTIVE -> OverviewCta.Extend
            else -> OverviewCta.None
        }
        else -> OverviewCta.GetPlus
    }
    return cornerOffer
}

/**
 * The subscription-card detail rows under [sub], in display order: since, price, auto-renew, devices,
 * whitelist traffic, whitelist packs waiting. Each row is present only when its source exists.
 */
fun detailRowsOf(
    sub: BillingSubscription,
    devices: DevicesMeta?,
    canOpenDevices: Boolean,
    whitelistQuota: WhitelistQuota? = null,
    whitelistPackWaitingBytes: Long = 0L,
): List<DetailRow> = buildList {
    // The purchase date counts only for payment-origin rows and only when positive; a zero date
    // drops the row.
    if (sub.paidFor && sub.purchaseDateEpochSeconds > 0L) add(DetailRow.Since(sub.purchaseDateEpochSeconds))
    sub.planPrice?.let { add(DetailRow.Price(it)) }
    // With a store row, the store's raw autoRenew flag is shown. Without one, renews falls back to
    // the status, autoRenew and cancelAtPeriodEnd trio.
    if (sub.showsAutoRenew) add(DetailRow.AutoRenew(sub.store?.autoRenew ?: sub.renews))
    // Devices only when the limit is reported.
    devices
        ?.takeIf { it.limitReported }
        ?.let { needsAttention ->
            if (sub.isPremiumActive && canOpenDevices) {
                // The row also needs active premium and permission to open devices; a reported
                // limit alone is not enough.
                add(
                    DetailRow.Devices(
                        used = needsAttention.used,
                        limit = needsAttention.limit,
                    )
                )
            }
        }
    // Traffic shows only while premium is active and packs only when it is not, so these two rows
    // never appear together.
    if (sub.isPremiumActive && whitelistQuota != null && whitelistQuota.isShown) {
        add(DetailRow.WhitelistTraffic(whitelistQuota))
    }
    // Waiting whitelist packs show once premium is no longer active.
    if (!sub.isPremiumActive && whitelistPackWaitingBytes > 0L) {
        add(DetailRow.WhitelistPacksWaiting(whitelistPackWaitingBytes))
    }
}

/**
 * The status line for a store-billed subscription. Its date is the store's renewal or expiry time, else a
 * positive premium-until time, and is kept only while premium is active.
 */
fun storeStatusOf(sub: BillingSubscription, store: StoreSubscription): StoreStatus {
    val copy = store.provider.copy
    // The store time wins over premium-until. Either way the date is dropped once premium is
    // inactive; for example, no store time and a premium-until of 0 give null.
    val until = (store.renewsOrExpiresAtEpochSeconds ?: sub.premiumUntilEpochSeconds.takeIf { it > 0L })
        ?.takeIf { sub.isPremiumActive }
    val status = when (store.state) {
        StoreSubscriptionState.IN_GRACE_PERIOD -> StoreStatus(copy.grace, alert = true)
        StoreSubscriptionState.IN_BILLING_RETRY,
        StoreSubscriptionState.ON_HOLD -> StoreStatus(copy.paymentSuspended, alert = true)
        StoreSubscriptionState.PAUSED -> StoreStatus(Res.string.play_sub_paused)
        StoreSubscriptionState.PENDING,
        StoreSubscriptionState.EXPIRED,
        StoreSubscriptionState.REVOKED,
        StoreSubscriptionState.UNKNOWN -> StoreStatus(copy.neutral)
        // Active rows need both the auto-renew flag and the dates, so that choice moves into
        // activeStoreStatus.
        StoreSubscriptionState.ACTIVE -> activeStoreStatus(store, until, copy)
        StoreSubscriptionState.CANCELED -> {
            // A canceled row with premium still active shows its end date; otherwise it uses the
            // plain canceled text.
            if (until != null) {
                StoreStatus(copy.canceled, until)
            } else {
                StoreStatus(copy.canceledPlain)
            }
        }
    }
    return status
}

/**
 * An active store row: renews on its renewal date with auto-renew on, stays active until [until] with
 * auto-renew off, and is neutral otherwise.
 */
private fun activeStoreStatus(store: StoreSubscription, until: Long?, copy: StoreCopy): StoreStatus {
    val renewsOrExpiresAtEpochSeconds = store.renewsOrExpiresAtEpochSeconds
    val status = when {
        // The renewal line uses the store's own time directly, not the premium-gated until value,
        // so it shows whenever the store reports a time.
        store.autoRenew && renewsOrExpiresAtEpochSeconds != null -> {
            StoreStatus(copy.renewsOn, renewsOrExpiresAtEpochSeconds)
        }
        // With auto-renew off, the line relies on until, which storeStatusOf sets only while
        // premium is active and a positive time is known.
        !store.autoRenew && until != null -> {
            StoreStatus(copy.activeUntil, until)
        }
        else -> {
            // This case is reached with auto-renew on but no store time, or auto-renew off and no
            // until value.
            StoreStatus(copy.neutral)
        }
    }
    return status
}
