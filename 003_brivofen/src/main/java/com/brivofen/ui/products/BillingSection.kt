/*
 * Classifies subscription plans as monthly, semiannual or yearly, either from a period length in
 * days or from a store plan id, and adds the purchase button row and the purchase-phase row to the
 * products lazy list. purchaseCtaItems asks overviewCtaOf which button variant to show and picks
 * the note text from the store copy or from generic strings. purchasePhaseItems reads
 * model.visiblePurchase and routes it to BillingActivatedCard, StorePurchasePhaseBlock or
 * PurchasePhaseBlock. View-model method references are wrapped in remember keyed on their
 * receiver, so the cards get the same callback instances across recompositions.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp

import com.brivofen.core.error.AppErrorCard
import com.brivofen.data.billing.BillingPlan
import com.brivofen.data.billing.BillingPrice
import com.brivofen.data.billing.PurchaseSource
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.StoreProvider
import com.brivofen.data.billing.StoreSubscription
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_awaiting_check_cta
import com.brivofen.ui.resources.billing_awaiting_payment
import com.brivofen.ui.resources.billing_cta_to_payment
import com.brivofen.ui.resources.billing_cta_to_payment_plain
import com.brivofen.ui.resources.billing_details_unavailable
import com.brivofen.ui.resources.billing_extend_cta
import com.brivofen.ui.resources.billing_extend_note
import com.brivofen.ui.resources.billing_plan_monthly
import com.brivofen.ui.resources.billing_plan_semiannual
import com.brivofen.ui.resources.billing_plan_yearly
import com.brivofen.ui.resources.billing_polling
import com.brivofen.ui.resources.common_retry
import com.brivofen.ui.resources.products_plus_cta
import com.brivofen.ui.resources.products_plus_cta_note
import com.brivofen.ui.whitelist.FreeAllowancePayCallout
import com.brivofen.ui.whitelist.isTransportFailure

import java.util.Locale

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Ranges are inclusive and do not touch: 30 days is monthly, 180 is semiannual and 365 is yearly.
 * Lengths in the gaps (32 to 149, 201 to 359) and anything outside the ranges match no class, so
 * the lookups below return null.
 */
private const val MONTHLY_PERIOD_MIN_DAYS = 28
private const val MONTHLY_PERIOD_MAX_DAYS = 31

private const val SEMIANNUAL_PERIOD_MIN_DAYS = 150
private const val SEMIANNUAL_PERIOD_MAX_DAYS = 200

private const val YEARLY_PERIOD_MIN_DAYS = 360
private const val YEARLY_PERIOD_MAX_DAYS = 372

/** Возможные диапазоны длительности периода подписки. */
internal val MONTHLY_PERIOD_DAYS: IntRange = MONTHLY_PERIOD_MIN_DAYS..MONTHLY_PERIOD_MAX_DAYS
internal val SEMIANNUAL_PERIOD_DAYS: IntRange = SEMIANNUAL_PERIOD_MIN_DAYS..SEMIANNUAL_PERIOD_MAX_DAYS
internal val YEARLY_PERIOD_DAYS: IntRange = YEARLY_PERIOD_MIN_DAYS..YEARLY_PERIOD_MAX_DAYS

/**
 * Only periodMonths uses these counts. A monthly plan gets no month count and yields null there.
 */
private const val MONTHS_PER_SEMIANNUAL = 6
private const val MONTHS_PER_YEAR = 12

/** Id базовых тарифов Google Play и продуктов App Store. */
private const val PLAY_BASE_PLAN_MONTHLY = "monthly"
private const val PLAY_BASE_PLAN_SEMIANNUAL = "semiannual"
private const val PLAY_BASE_PLAN_YEARLY = "yearly"
/**
 * App Store ids are matched against productId and Google Play ids against basePlanId. Both sides
 * are compared in lowercase, so these constants must stay lowercase or they will never match.
 */
private const val APP_STORE_PRODUCT_MONTHLY = "vaultvpn.premium.monthly"
private const val APP_STORE_PRODUCT_SEMIANNUAL = "vaultvpn.premium.semiannual"
private const val APP_STORE_PRODUCT_YEARLY = "vaultvpn.premium.yearly"

/**
 * `true`, если [BillingPrice] несёт реальную цену (непустая валюта или ненулевая сумма).
 */
internal fun BillingPrice.isSpecified(): Boolean =
    currency.isNotBlank() || amountMinor > 0

/** Класс периода тарифа (месяц/полгода/год) по длительности в днях. */
internal fun billingPeriodNameResource(periodDays: Int): StringResource? = when (periodDays) {
    in MONTHLY_PERIOD_DAYS -> Res.string.billing_plan_monthly
    in SEMIANNUAL_PERIOD_DAYS -> Res.string.billing_plan_semiannual
    in YEARLY_PERIOD_DAYS -> Res.string.billing_plan_yearly
    else -> null
}

/** Класс периода подписки в магазине (месяц/полгода/год) по id её тарифа. */
internal val StoreSubscription.planNameResource: StringResource?
    get() {
        val planId = when (provider) {
            StoreProvider.APP_STORE -> productId.lowercase(Locale.ROOT)
            else -> basePlanId.lowercase(Locale.ROOT)
        }

        // Example: basePlanId "Yearly" becomes "yearly" and yields billing_plan_yearly. An
        // unrecognised id yields null, so callers have to cope with a missing label.
        return when (planId) {
            PLAY_BASE_PLAN_MONTHLY,
            APP_STORE_PRODUCT_MONTHLY -> Res.string.billing_plan_monthly
            PLAY_BASE_PLAN_SEMIANNUAL,
            APP_STORE_PRODUCT_SEMIANNUAL -> Res.string.billing_plan_semiannual
            PLAY_BASE_PLAN_YEARLY,
            APP_STORE_PRODUCT_YEARLY -> Res.string.billing_plan_yearly
            else -> null
        }
    }

/** Длительность тарифа в месяцах для множителя экономии (null, если неоднозначен). */
internal val BillingPlan.periodMonths: Int?
    get() = when (periodDays) {
        in SEMIANNUAL_PERIOD_DAYS -> MONTHS_PER_SEMIANNUAL
        in YEARLY_PERIOD_DAYS -> MONTHS_PER_YEAR
        else -> null
    }

/**
 * Кнопка «Оформить Plus» / «Продлить» с примечанием, либо callout с повтором,
 * если данные о тарифах недоступны.
 */
internal fun LazyListScope.purchaseCtaItems(
    model: ProductsBillingModel,
    actions: ProductsBillingActions,
    horizontalPadding: Dp,
) {
    // The variant is computed once per call. None adds no list item at all, so the row disappears
    // instead of rendering empty.
    val cta = overviewCtaOf(model)
    when (cta) {
        OverviewCta.None -> Unit
        // GetPlus, Extend and RetryDetails share the key "purchase_cta", so the list treats a
        // switch between them as the same item changing content.
        OverviewCta.GetPlus, OverviewCta.Extend -> item(key = "purchase_cta") {
            val extend = cta == OverviewCta.Extend
            // Примечание из копии стора хоста — только при покупке в сторе, когда витрина не продаёт на сайте.
            val storeCopy = (model.hostStore ?: StoreProvider.GOOGLE_PLAY).copy
            // The store note needs both conditions: checkout goes through the store, and the
            // current purchase channel does not sell on the website. If hostStore is null, the
            // copy comes from Google Play.
            val storeNote = model.storeCheckout && !LocalPurchaseChannel.current.sellsOnWebsite
            // Store notes take precedence over generic ones. For example, storeCheckout true with
            // no website sales and Extend gives storeCopy.extendNote, while storeCheckout false
            // with Extend gives billing_extend_note.
            val note = when {
                storeNote && extend -> storeCopy.extendNote
                storeNote -> storeCopy.ctaNote
                extend -> Res.string.billing_extend_note
                else -> Res.string.products_plus_cta_note
            }
            Column(modifier = overviewItemModifier().fillMaxWidth().padding(start = horizontalPadding, top = VpnSpacing.lg, end = horizontalPadding)) {
                // Both variants open the same paywall. Only the button label and the note differ.
                VpnButton(
                    text = stringResource(if (extend) Res.string.billing_extend_cta else Res.string.products_plus_cta),
                    onClick = actions.onOpenPaywall,
                    size = VpnButtonSize.Lg,
                    fullWidth = true,
                )
                Text(
                    text = stringResource(note),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.fillMaxWidth().padding(top = VpnSpacing.sm),
                )
            }
        }
        // The retry button shows loading while subscriptionLoading is true, giving feedback on
        // the refresh while the reload is in progress.
        OverviewCta.RetryDetails -> item(key = "purchase_cta") {
            CalloutWithAction(
                text = stringResource(Res.string.billing_details_unavailable),
                actionLabel = stringResource(Res.string.common_retry),
                loading = model.state.subscriptionLoading,
                onAction = actions.viewModel::refresh,
                modifier = overviewItemModifier().padding(start = horizontalPadding, top = VpnSpacing.lg, end = horizontalPadding),
            )
        }
    }
}

/**
 * Фаза покупки в списке: при Idle/CheckingOut ничего, при Activated — карточка успеха,
 * иначе — блок текущей фазы.
 */
internal fun LazyListScope.purchasePhaseItems(
    model: ProductsBillingModel,
    actions: ProductsBillingActions,
    horizontalPadding: Dp,
) {
    // The row follows visiblePurchase from the model, not a raw purchase state.
    val purchase = model.visiblePurchase
    // Idle and CheckingOut add no item, so the list has no phase row before checkout completes.
    if (purchase == PurchaseState.Idle || purchase == PurchaseState.CheckingOut) return

    // Успешную покупку рисует BillingActivatedCard, а не общий блок (тот Activated не рисует).
    if (purchase == PurchaseState.Activated) {
        // This key is the same one the general branch uses, so the list sees one "purchase_phase"
        // item whose content changes with the phase.
        item(key = "purchase_phase") {
            BillingActivatedCard(
                onContinue = remember(actions.viewModel) { actions.viewModel::dismissPurchase },
                modifier = overviewItemModifier().padding(horizontal = horizontalPadding).padding(top = VpnSpacing.md),
                onInviteFriend = actions.onInviteFriend?.let { invite ->
                    remember(actions, invite) {
                        {
                            // The purchase is dismissed before invite runs, so the success card is
                            // closed first. If onInviteFriend is null, no invite callback is
                            // passed.
                            actions.viewModel.dismissPurchase()
                            invite()
                        }
                    }
                },
            )
        }
        // Returning here stops a second item with the key "purchase_phase" from being added. Lazy
        // lists reject duplicate keys.
        return
    }

    item(key = "purchase_phase") {
        val itemModifier = overviewItemModifier()
            .padding(horizontal = horizontalPadding)
            .padding(top = VpnSpacing.md)
        // Покупка через магазин рисуется своими карточками.
        if (model.purchaseSource == PurchaseSource.STORE) {
            // Any store-sourced purchase uses the store block whatever its phase. Web-only actions
            // such as reopening the payment page are not offered there.
            StorePurchasePhaseBlock(
                purchase = purchase,
                // Проверка статуса — через биллинг стора, если он есть, иначе через view model.
                onCheckStatus = actions.storeBilling?.let { sources ->
                    remember(sources) {
                        // With store billing available, checking status restores purchases through
                        // the store. Otherwise the view model re-checks the subscription.
                        sources::restorePurchases
                    }
                } ?: remember(actions.viewModel) {
                    actions.viewModel::refresh
                },
                onClose = remember(actions.viewModel) { actions.viewModel::dismissPurchase },
                modifier = itemModifier,
            )
            // This returns only from the item lambda, so PurchasePhaseBlock is skipped for store
            // purchases.
            return@item
        }
        // selectedPlan is null here, so Idle and CheckingOut would draw nothing. Those states were
        // already filtered out above anyway.
        PurchasePhaseBlock(
            purchase = purchase,
            selectedPlan = null,
            viewModel = actions.viewModel,
            modifier = itemModifier,
            resumePaymentUrl = model.state.resumePaymentUrl,
        )
    }
}

/**
 * Фазовые карточки покупки через магазин: ожидание, обработка, ошибка.
 */
@Composable
internal fun StorePurchasePhaseBlock(
    purchase: PurchaseState,
    onCheckStatus: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier.fillMaxWidth()) {
        when (purchase) {
            // For store purchases these phases add nothing, so the Column stays empty.
            // AwaitingPayment has no card in the store flow.
            PurchaseState.Idle, PurchaseState.CheckingOut, is PurchaseState.AwaitingPayment, PurchaseState.Activated -> Unit
            PurchaseState.Polling -> PurchaseProgressCard(
                message = stringResource(Res.string.billing_polling),
            )
            // For store purchases, "check later" simply closes the phase through onClose.
            PurchaseState.Processing -> PurchaseProcessingCard(
                onCheckStatus = onCheckStatus,
                onDismiss = onClose,
            )
            is PurchaseState.Failed -> {
                val failure = purchase.error
                // Errors flagged endsPlayAttempt go to the generic AppErrorCard. A null error or
                // any other error goes to PurchaseFailedCard, which takes a nullable error.
                if (failure != null && failure.endsPlayAttempt) {
                    AppErrorCard(error = failure, onDismiss = onClose)
                } else {
                    PurchaseFailedCard(error = failure, onRetry = onClose)
                }
            }
        }
    }
}

/**
 * Фаза покупки: «к оплате» / ожидание оплаты / проверка / обработка / ошибка.
 * [PurchaseState.Activated] здесь не рисуется.
 */
@Composable
internal fun PurchasePhaseBlock(
    purchase: PurchaseState,
    selectedPlan: BillingPlan?,
    viewModel: BillingViewModel,
    modifier: Modifier = Modifier,
    /** Не-null ⇒ карточки ожидания предлагают снова открыть страницу оплаты. */
    resumePaymentUrl: String? = null,
) {
    // Only the presence of the URL matters here; the URL itself is never passed on. When it is
    // null, the cards receive a null reopen callback.
    val reopenPlatePayment = if (resumePaymentUrl != null) {
        remember(viewModel) {
            viewModel::reopenPaymentPage
        }
    } else {
        null
    }

    Column(modifier = modifier.fillMaxWidth()) {
        when (purchase) {
            PurchaseState.Idle, PurchaseState.CheckingOut -> {
                // Without a selected plan, Idle and CheckingOut render nothing.
                if (selectedPlan != null) {
                    // A price counts as specified if its currency is not blank or amountMinor is
                    // above zero. For example, amountMinor 499 with a currency code is formatted
                    // into the label, while a blank currency with zero amount gives the plain
                    // label.
                    val ctaText = if (selectedPlan.price.isSpecified()) {
                        stringResource(
                            Res.string.billing_cta_to_payment,
                            formatMinorAmount(selectedPlan.price.currency, selectedPlan.price.amountMinor),
                        )
                    } else {
                        // Цена не указана — текст кнопки без суммы.
                        stringResource(Res.string.billing_cta_to_payment_plain)
                    }
                    // Пока идёт оформление, кнопка показывает загрузку.
                    VpnButton(
                        text = ctaText,
                        onClick = remember(viewModel) { viewModel::subscribe },
                        size = VpnButtonSize.Lg,
                        fullWidth = true,
                        loading = purchase == PurchaseState.CheckingOut,
                    )
                    // This is the same generic note that purchaseCtaItems shows under the Plus
                    // button.
                    Text(
                        text = stringResource(Res.string.products_plus_cta_note),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        textAlign = TextAlign.Center,
                        modifier = Modifier.fillMaxWidth().padding(top = VpnSpacing.sm),
                    )
                }
            }
            is PurchaseState.AwaitingPayment -> PurchaseProgressCard(
                message = stringResource(Res.string.billing_awaiting_payment),
                checkLabel = stringResource(Res.string.billing_awaiting_check_cta),
                onCheck = remember(viewModel) { viewModel::checkPaymentStatus },
                onReopenPayment = reopenPlatePayment,
                onCancel = remember(viewModel) {
                    // Abandoning the purchase is available both while waiting for payment and
                    // while polling.
                    viewModel::abandonPurchase
                },
            )
            // Polling offers no manual status check, only reopening the payment page (when a URL
            // exists) and abandoning.
            PurchaseState.Polling -> PurchaseProgressCard(
                message = stringResource(Res.string.billing_polling),
                onReopenPayment = reopenPlatePayment,
                onCancel = remember(viewModel) {
                    viewModel::abandonPurchase
                },
            )
            // Unlike the store flow, "check later" here abandons the purchase instead of
            // dismissing it.
            PurchaseState.Processing -> PurchaseProcessingCard(
                onCheckStatus = remember(viewModel) { viewModel::checkPaymentStatus },
                onDismiss = remember(viewModel) { viewModel::abandonPurchase },
                onReopenPayment = reopenPlatePayment,
            )
            is PurchaseState.Failed -> {
                // The callout is placed above the failure card and is told whether the error is a
                // transport failure.
                FreeAllowancePayCallout(
                    purchase.error.isTransportFailure(),
                    Modifier.padding(bottom = VpnSpacing.md),
                )
                PurchaseFailedCard(
                    error = purchase.error,
                    onRetry = remember(viewModel) { viewModel::dismissPurchase },
                )
            }
            // Success is drawn by BillingActivatedCard in purchasePhaseItems, so this block leaves
            // it empty.
            PurchaseState.Activated -> Unit
        }
    }
}
