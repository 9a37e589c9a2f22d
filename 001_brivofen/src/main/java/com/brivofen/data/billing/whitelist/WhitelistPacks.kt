/*
 * Whitelist-traffic packs: extra traffic for whitelist mode, bought one at a time through the
 * backend's payment page (the same flow as plans). A paid pack only counts once the backend says
 * so; then the caller's onActivated refreshes the quota and billing state that show it.
 */
package com.brivofen.data.billing.whitelist

import com.brivofen.data.billing.BillingPrice
import com.brivofen.data.billing.CheckoutOutcome
import com.brivofen.data.billing.PaymentOption
import com.brivofen.data.billing.PaymentPageFlow
import com.brivofen.data.billing.PendingPurchaseStore
import com.brivofen.data.billing.PurchaseState
import com.brivofen.data.billing.attempt
import com.brivofen.data.storage.PreferencesStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNot
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlin.time.Duration
import kotlin.time.Duration.Companion.minutes
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeMark
import kotlin.time.TimeSource

/** A regular pack adds traffic that never expires; a reset refills the monthly allowance. */
@Serializable
enum class WhitelistPackKind { PACK, RESET }

@Serializable
data class WhitelistPack(
    val id: String,
    val kind: WhitelistPackKind = WhitelistPackKind.PACK,
    val bytes: Long = 0L,
    val price: BillingPrice = BillingPrice(),
    /** Saving against the smallest pack, in percent; 0 when none. */
    @SerialName("savings_percent") val savingsPercent: Int = 0,
)

/** The packs on sale; [offered] is false while the account may not buy any (a free plan). */
@Serializable
data class WhitelistPackCatalogue(val offered: Boolean = false, val packs: List<WhitelistPack> = emptyList())

/** What the payment page reported. */
enum class PaymentPageEvent { SUCCESS_REDIRECT, FAIL_REDIRECT, CLOSED }

/** The pack purchase under way: its phase and the pack it is for. */
data class WhitelistPackAttempt(val phase: PurchaseState = PurchaseState.Idle, val packId: String? = null)

/** The pack catalogue, fetched again once it is older than [maxAge]. */
class WhitelistPackCatalog internal constructor(
    private val api: WhitelistPackApi,
    private val scope: CoroutineScope,
    private val maxAge: Duration = 10.minutes,
) {
    private val _state = MutableStateFlow<WhitelistPackCatalogue?>(null)
    /** The last fetched catalogue; null until one arrives. */
    val state: StateFlow<WhitelistPackCatalogue?> = _state.asStateFlow()
    private var fetchedAt: TimeMark? = null

    fun refreshIfStale() {
        if (fetchedAt?.let { it.elapsedNow() < maxAge } == true) return
        scope.launch { refresh() }
    }

    suspend fun refresh(): Result<WhitelistPackCatalogue> = attempt { api.catalogue() }.onSuccess {
        _state.value = it
        fetchedAt = TimeSource.Monotonic.markNow()
    }
}

/** Buying packs through the payment page. */
class WhitelistPackPurchases internal constructor(
    private val api: WhitelistPackApi,
    private val flow: PaymentPageFlow,
    scope: CoroutineScope,
) {
    private val packId = MutableStateFlow<String?>(null)

    val attempt: StateFlow<WhitelistPackAttempt> = combine(flow.state, packId, ::WhitelistPackAttempt)
        .stateIn(scope, SharingStarted.Eagerly, WhitelistPackAttempt())

    suspend fun checkout(pack: WhitelistPack, email: String?, option: PaymentOption): Result<CheckoutOutcome> {
        packId.value = pack.id
        return flow.checkout { api.checkout(pack.id, email, option) }
    }

    fun returnToPayment(): String? = flow.returnToPayment()

    fun onPaymentPage(event: PaymentPageEvent) = when (event) {
        PaymentPageEvent.SUCCESS_REDIRECT -> flow.onPaymentRedirect(paidSuccessfully = true)
        PaymentPageEvent.FAIL_REDIRECT -> flow.onPaymentRedirect(paidSuccessfully = false)
        PaymentPageEvent.CLOSED -> flow.onPaymentPageClosed()
    }

    suspend fun abandonPendingPurchase() = flow.abandon()

    /** Picks up a pack checkout left pending by an earlier visit or run. */
    suspend fun resumePendingIfAny() = flow.resumePendingIfAny()

    fun resetPurchaseState() = flow.reset()
}

/** The pack catalogue and pack purchases of the signed-in account. */
class WhitelistPacks(
    client: WhitelistPackApi,
    authPreferencesStore: PreferencesStore,
    isLoggedIn: Flow<Boolean>,
    /** Runs once a pack is paid: refresh what shows the added traffic. */
    onActivated: suspend () -> Unit,
    appScope: CoroutineScope,
    pollInterval: Duration = 3.seconds,
    pollAttempts: Int = 10,
) {
    private val flow = PaymentPageFlow(
        pendingStore = PendingPurchaseStore(authPreferencesStore, key = "whitelist_pack_pending_checkout"),
        scope = appScope,
        status = client::checkoutStatus,
        cancel = client::cancelCheckout,
        onPaid = onActivated,
        pollInterval = pollInterval,
        pollAttempts = pollAttempts,
    )

    val catalog = WhitelistPackCatalog(client, appScope)
    val purchases = WhitelistPackPurchases(client, flow, appScope)

    init {
        appScope.launch { isLoggedIn.dropWhile { !it }.filterNot { it }.collect { flow.clear() } }
        appScope.launch { isLoggedIn.dropWhile { !it }.dropWhile { it }.filter { it }.collect { catalog.refresh() } }
    }
}
