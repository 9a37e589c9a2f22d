/*
 * Turns a Play store catalog into paywall data. playPaywallOffers keeps priced offers whose
 * billing period is recognized, one per base plan, and attaches an intro only when the card can
 * phrase it. playPaywallPlans and playPaywallContent choose what the paywall shows from the
 * catalog state, that offer list and the subscription record. playPaywallCards maps the same
 * offers to PlanCardModel, with savings measured against the cheapest monthly offer in the same
 * currency and an intro block built per period.
 */
package com.brivofen.ui.products

import com.brivofen.data.billing.BillingSubscription
import com.brivofen.data.billing.StoreProvider
import com.brivofen.data.billing.googleplay.StoreCatalog
import com.brivofen.data.billing.googleplay.StoreIntroOffer
import com.brivofen.data.billing.googleplay.StoreOffer
import com.brivofen.data.billing.googleplay.StoreUnavailableReason
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.billing_intro_then_monthly
import com.brivofen.ui.resources.billing_intro_then_yearly
import org.jetbrains.compose.resources.StringResource

/** Month counts of the longer periods, used for the savings figure on the paywall cards. */
private const val MONTHS_IN_HALF_YEAR: Int = 6
private const val MONTHS_IN_YEAR: Int = 12

// Периоды биллинга Play в формате ISO 8601.
private const val PERIOD_ONE_MONTH: String = "P1M"
private const val PERIOD_SIX_MONTHS: String = "P6M"
private const val PERIOD_ONE_YEAR: String = "P1Y"
/**
 * P1Y and P12M both map to YEAR, so a yearly plan is recognized in either form.
 */
private const val PERIOD_TWELVE_MONTHS: String = "P12M"

/**
 * Play-офферы готового каталога с ценой, базовым планом и известным периодом,
 * по одному на базовый план; к каждому приложено интро, которое можно показать.
 */
internal fun playPaywallOffers(
    catalog: StoreCatalog,
    provider: StoreProvider,
): List<PlayPaywallOffer> {
    // A catalog that is not Ready yields an empty list; playPaywallPlans reports the Loading or
    // Unavailable state separately.
    val ready = catalog as? StoreCatalog.Ready ?: return emptyList()
    // Offers without a known period are dropped before deduplication, so distinctBy keeps the
    // first recognizable offer of each base plan; for example, two offers on plan "a" yield only
    // the earlier one.
    return ready.offers
        .filter { it.formattedPrice.isNotBlank() && it.basePlanId.isNotBlank() }
        .mapNotNull { offer -> playPaywallPeriodOf(offer.billingPeriod)?.let { PlayPaywallOffer(offer, it, offer.shownIntro(it, provider)) } }
        .distinctBy { it.offer.basePlanId }
}

/**
 * Интро, которое годится к показу на карточке: фри-триал — если известна его длина
 * и [trialTermsRes] даёт фразу условий; скидка — если она на один такой же период,
 * дешевле полной цены, с ценой и с фразой из [introTermsRes].
 */
private fun StoreOffer.shownIntro(
    period: PlayPaywallPeriod,
    provider: StoreProvider,
): StoreIntroOffer? {
    val shown = intro ?: return null
    val sayable =
        if (shown.isFreeTrial) {
            // A free trial needs its day count and a terms phrase for this period and store.
            shown.freeTrialDays != null && period.trialTermsRes(provider) != null
        } else {
            // The discount must cover exactly one billing period, and that period must parse to
            // the offer's own period; for example, a P1M intro on a P1Y plan is rejected.
            val onePeriod = shown.periods == 1 && playPaywallPeriodOf(shown.billingPeriod) == period
            // A zero price does not count as a discount, and the intro must cost strictly less
            // than the full price in micros; for example, 990000 against 2990000 passes.
            val discounted = shown.priceAmountMicros > 0L && shown.priceAmountMicros < priceAmountMicros
            // «Потом месяц за <цена>» без уплаты интро не пишем.
            onePeriod && discounted && shown.formattedPrice.isNotBlank() &&
                period.introTermsRes(provider) != null
        }
    // The intro is returned unchanged when it can be phrased, otherwise null, so the card shows
    // only the plain price.
    return shown.takeIf { sayable }
}

/**
 * Состояние списка тарифов paywall: загрузка, недоступность с причиной или готовность.
 */
internal fun playPaywallPlans(
    catalog: StoreCatalog,
    offers: List<PlayPaywallOffer>,
    subscriptionKnown: Boolean,
): PlayPaywallPlans =
    when {
        // Пока подписка неизвестна, тарифы не показываем.
        !subscriptionKnown -> PlayPaywallPlans.Loading
        catalog is StoreCatalog.Loading -> PlayPaywallPlans.Loading
        // The catalog state is checked before the offer list, so an Unavailable catalog reports
        // its own reason rather than NO_PRODUCTS.
        catalog is StoreCatalog.Unavailable -> PlayPaywallPlans.Unavailable(catalog.reason)
        // A Ready catalog whose offers were all filtered out is reported as having no products.
        offers.isEmpty() -> PlayPaywallPlans.Unavailable(StoreUnavailableReason.NO_PRODUCTS)
        else -> PlayPaywallPlans.Ready
    }

/**
 * Содержимое paywall: [BillingSubscription] с записью [BillingSubscription.store]
 * даёт управляемую подписку; иначе — приостановка или выбор тарифов.
 */
internal fun playPaywallContent(
    subscription: BillingSubscription?,
    suspended: Boolean,
): PlayPaywallContent =
    subscription
        ?.let { record -> record.store?.let { PlayPaywallContent.Managed(record, it) } }
        ?: if (suspended) PlayPaywallContent.Suspended else PlayPaywallContent.Plans

/**
 * Карточки из всех оферов фильтра: savings — по самой дешёвой помесячной цене,
 * per-month не задан.
 */
internal fun playPaywallCards(offers: List<PlayPaywallOffer>): List<PlanCardModel> {
    // Экономия считается от самого дешёвого оффера периода MONTH; без него она не задаётся.
    val monthlyPeriod = offers.filter { it.period == PlayPaywallPeriod.MONTH }
        .minByOrNull { it.offer.priceAmountMicros }
    // Cards keep the input order. Without any MONTH offer, every card gets null savings. The
    // monthly card itself is passed to savingsPercentOf against its own price with a divisor of 1.
    return offers.map { playOffer ->
        val offer = playOffer.offer
        val intro = playOffer.intro
        PlanCardModel(
            id = offer.basePlanId,
            periodDays = playOffer.period.labelDays,
            price = offer.formattedPrice,
            perMonthAmount = null,
            savingsPercent = monthlyPeriod
                // Savings верно считать только против месячной цены этой же валюты.
                ?.takeIf { it.offer.priceCurrencyCode.equals(offer.priceCurrencyCode, ignoreCase = true) }
                ?.let { monthly ->
                    savingsPercentOf(
                        offer.priceAmountMicros,
                        monthly.offer.priceAmountMicros,
                        playOffer.period.months,
                    )
                },
            intro =
                when {
                    // The intro was already checked by shownIntro, so these branches only decide
                    // how it is rendered.
                    intro == null -> null
                    // Фри-триал: на карточке длина триала и полная цена.
                    intro.freeTrialDays != null ->
                        PlanCardIntro(
                            price = offer.formattedPrice,
                            renewalPrice = offer.formattedPrice,
                            thenRes = null,
                            discountPercent = null,
                            freeTrialDays = intro.freeTrialDays,
                        )
                    // Скидочное интро показывается, только если для периода есть строка «потом …».
                    getIntroThenLine(playOffer.period) != null ->
                        PlanCardIntro(
                            price = intro.formattedPrice,
                            renewalPrice = offer.formattedPrice,
                            thenRes = getIntroThenLine(playOffer.period),
                            // Скидка интро к полной цене периода.
                            discountPercent = introDiscountPercentOf(
                                intro.priceAmountMicros,
                                offer.priceAmountMicros,
                            ),
                        )
                    else -> null
                },
        )
    }
}

/**
 * Whitespace and case are normalized before matching, so " p1m " counts as a month. Any other
 * period, such as P1W or P3M, gives null and the offer is dropped.
 */
private fun playPaywallPeriodOf(billingPeriod: String): PlayPaywallPeriod? =
    when (billingPeriod.trim().uppercase()) {
        PERIOD_ONE_MONTH -> PlayPaywallPeriod.MONTH
        PERIOD_ONE_YEAR, PERIOD_TWELVE_MONTHS -> PlayPaywallPeriod.YEAR
        PERIOD_SIX_MONTHS -> PlayPaywallPeriod.HALF_YEAR
        else -> null
    }

/**
 * Строка «потом …» для карточки скидочного интро; у полугодового периода её нет.
 */
private fun getIntroThenLine(period: PlayPaywallPeriod): StringResource? =
    when (period) {
        PlayPaywallPeriod.MONTH -> Res.string.billing_intro_then_monthly
        PlayPaywallPeriod.YEAR -> Res.string.billing_intro_then_yearly
        // This null makes playPaywallCards drop a discounted intro on half-year cards, even when
        // shownIntro accepted it.
        PlayPaywallPeriod.HALF_YEAR -> null
    }

/**
 * Месяцев в периоде оффера — делитель для расчёта savings против месячной цены.
 */
private val PlayPaywallPeriod.months: Int
    get() =
        when (this) {
            PlayPaywallPeriod.MONTH -> 1
            // The month count is the divisor passed to savingsPercentOf; for example, a yearly
            // card is compared with the monthly price using 12.
            PlayPaywallPeriod.HALF_YEAR -> MONTHS_IN_HALF_YEAR
            PlayPaywallPeriod.YEAR -> MONTHS_IN_YEAR
        }

/**
 * Число дней, которым карточка подписывает период.
 */
private val PlayPaywallPeriod.labelDays: Int
    get() =
        when (this) {
            // Each card is labeled with the first element of its period's day constant.
            PlayPaywallPeriod.MONTH -> MONTHLY_PERIOD_DAYS.first
            PlayPaywallPeriod.HALF_YEAR -> SEMIANNUAL_PERIOD_DAYS.first
            PlayPaywallPeriod.YEAR -> YEARLY_PERIOD_DAYS.first
        }
