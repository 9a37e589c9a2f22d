package com.brivofen.ui.products

import com.brivofen.data.billing.BillingSubscription
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.SubscriptionOrigin
import com.brivofen.data.devices.DevicesMeta
import com.brivofen.data.subscription.Tier
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_status_active
import com.brivofen.ui.resources.billing_status_canceled
import com.brivofen.ui.resources.billing_status_expired
import com.brivofen.ui.resources.billing_status_retrying
import com.brivofen.ui.resources.billing_status_review

/**
 * Statuses are matched by exact, case-sensitive equality; any other value takes the label fallback
 * in statusPill.
 */
private const val STATUS_ACTIVE = "active"
private const val STATUS_CANCELED = "canceled"
private const val STATUS_GRACE_PERIOD = "grace_period"
private const val STATUS_DISPUTED = "disputed"

/** Checkout is offered only when web checkout is available and billing can be read. */
val ProductsBillingModel.checkoutEnabled: Boolean
    get() = webCheckoutAvailable && canReadBilling

/**
 * True when a membership *detail* fetch failed while previously loaded detail is still held,
 * i.e. strictly a failed refresh. A cold load with no detail yet is not flagged.
 */
val ProductsBillingModel.detailsRefreshFailed: Boolean
    get() = state.subscriptionError != null && state.subscription?.subscription != null

/** Whether this subscription will renew at period end (the "Renews" value vs "No renewal"). */
val BillingSubscription.renews: Boolean get() = status == STATUS_ACTIVE && autoRenew && !cancelAtPeriodEnd

/** Deferred / edge notice to surface under the overview, or null when nothing notable is set. */
val BillingSubscription.notice: SubscriptionNotice?
    get() = when {
        // Checked first, so an inactive subscription gets no notice whatever its status.
        !isPremiumActive() -> null
        status == STATUS_CANCELED -> SubscriptionNotice.Canceled
        status == STATUS_GRACE_PERIOD -> SubscriptionNotice.Grace
        status == STATUS_DISPUTED -> SubscriptionNotice.Disputed
        else -> null
    }

fun productPillOf(model: ProductsBillingModel): ProductPill? {
    val sub = model.state.subscription?.subscription
    if (sub != null) return statusPill(sub)
    // Info that loaded with no subscription row gets no pill; the tier fallback applies only when
    // no info has arrived.
    if (model.state.subscription != null) return null
    // No subscription info at all: fall back to the tier-derived "active" for a premium user.
    return if (model.tier is Tier.Premium) ProductPill(Res.string.billing_status_active, "", PillTone.Accent) else null
}

/** Map the subscription status to a chrome-token pill. */
private fun statusPill(sub: BillingSubscription): ProductPill? = when {
    // Inactive wins over every status. An unknown status shows the server label, else the raw
    // status, and gets no pill when both are blank.
    !sub.isPremiumActive() -> ProductPill(Res.string.billing_status_expired, "", PillTone.Neutral)
    sub.status == STATUS_ACTIVE -> ProductPill(Res.string.billing_status_active, "", PillTone.Accent)
    sub.status == STATUS_CANCELED -> ProductPill(Res.string.billing_status_canceled, "", PillTone.Neutral)
    sub.status == STATUS_GRACE_PERIOD -> ProductPill(Res.string.billing_status_retrying, "", PillTone.Alert)
    sub.status == STATUS_DISPUTED -> ProductPill(Res.string.billing_status_review, "", PillTone.Neutral)
    else -> sub.statusLabel.ifBlank { sub.status }.takeIf { it.isNotBlank() }
        ?.let { ProductPill(null, it, PillTone.Neutral) }
}

/**
 * The leaf destination for the overview block. `canReadBilling` gates the whole membership block;
 * a premium viewer without billing access sees [SubscriptionOverview.SignedOut]. With detail the
 * block shows [SubscriptionOverview.Details]; a premium viewer with no subscription info yet sees
 * [SubscriptionOverview.Unavailable] on error, else [SubscriptionOverview.Loading].
 */
fun subscriptionOverviewOf(model: ProductsBillingModel): SubscriptionOverview {
    val sub = model.state.subscription
    val detail = sub?.subscription
    val premium = model.tier is Tier.Premium
    return when {
        // Checked before detail, so held detail is not shown once billing can't be read.
        !model.canReadBilling -> if (premium) SubscriptionOverview.SignedOut else SubscriptionOverview.Hidden
        detail != null -> SubscriptionOverview.Details(detail)
        // No row: hide unless a premium user's subscription info hasn't arrived yet.
        sub != null || !premium -> SubscriptionOverview.Hidden
        model.state.subscriptionError != null -> SubscriptionOverview.Unavailable
        else -> SubscriptionOverview.Loading
    }
}

/**
 * Which CTA the overview block shows. Only when [ProductsBillingModel.checkoutEnabled] and the
 * purchase is idle: a failed fetch with no subscription info offers a retry, a loaded user without
 * an active subscription gets "Get Plus", and an active subscription can be extended.
 */
fun overviewCtaOf(model: ProductsBillingModel): OverviewCta {
    val sub = model.state.subscription
    val detail = sub?.subscription
    // CheckingOut counts as idle, so the CTA stays during checkout; any other purchase state hides
    // it.
    val idle = model.purchase == PurchaseState.Idle || model.purchase == PurchaseState.CheckingOut
    return when {
        // Checked before anything else: without checkout, or mid-purchase, even a failed fetch
        // gets no retry.
        !model.checkoutEnabled || !idle -> OverviewCta.None
        // No subscription info yet: only a failed fetch gets a retry, never a buy offer.
        sub == null -> if (model.state.subscriptionError != null) OverviewCta.RetryDetails else OverviewCta.None
        // Loaded, not premium → offer to buy.
        detail == null -> OverviewCta.GetPlus
        // Loaded premium → no CTA unless it's an Active sub, which can be extended.
        detail.isPremiumActive() -> if (detail.status == STATUS_ACTIVE) OverviewCta.Extend else OverviewCta.None
        else -> OverviewCta.GetPlus
    }
}

/**
 * The applicable detail rows, in fixed order: Since, Price, Auto-renew, Devices. Since/Price lead for
 * a direct-payment sub; Auto-renew goes before Devices and carries an explicit on/off state; Devices
 * only for a provider that reports a binding limit and viewer who may open devices.
 */
fun detailRowsOf(sub: BillingSubscription, devices: DevicesMeta?, canOpenDevices: Boolean): List<DetailRow> = buildList {
    val payment = sub.origin == SubscriptionOrigin.PAYMENT
    // A purchase date of zero or below counts as unknown and drops the Since row.
    if (payment && sub.purchaseDateEpochSeconds > 0) add(DetailRow.Since(sub.purchaseDateEpochSeconds))
    if (payment && sub.isPremiumActive() && isSpecified(sub.price)) add(DetailRow.Price(sub.price))
    // A subscription in its grace period gets no auto-renew row.
    if (sub.isPremiumActive() && sub.notice != SubscriptionNotice.Grace) add(DetailRow.AutoRenew(sub.renews))
    // The `== true` comparison also excludes a null devices value.
    if (sub.isPremiumActive() && canOpenDevices && devices?.limitReported == true) {
        add(DetailRow.Devices(devices.used, devices.limit))
    }
}
