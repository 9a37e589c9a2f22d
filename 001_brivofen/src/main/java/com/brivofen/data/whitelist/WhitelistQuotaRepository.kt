/*
 * The account's whitelist quota, held (and kept across runs) so a used-up allowance is refused
 * before a whitelist leg is dialled, and re-read from the backend when stale, when the entitlement
 * changes or while such a leg runs. A refusal met on the way (HTTP 402) marks the held quota used
 * up at once; a tunnel stopped for it leaves a notice for the UI to show once.
 */
package com.brivofen.data.whitelist

import com.brivofen.core.error.AppError
import com.brivofen.data.auth.ApiJson
import com.brivofen.data.storage.PreferencesStore
import com.brivofen.data.subscription.Tier
import com.brivofen.data.trial.SignInState
import java.util.concurrent.CancellationException
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** The subscription tier as the quota reads it; the subscription source provides it. */
interface WhitelistTierSource {
    val tier: StateFlow<Tier>
    val tierConfirmed: StateFlow<Boolean>
}

fun whitelistQuotaRepository(
    api: WhitelistQuotaRoutes,
    store: PreferencesStore,
    auth: SignInState,
    scope: CoroutineScope,
): WhitelistQuotaRepository = WhitelistQuotaRepository(api, store, auth, scope)

class WhitelistQuotaRepository internal constructor(
    private val routes: WhitelistQuotaRoutes,
    private val store: PreferencesStore,
    private val auth: SignInState,
    private val scope: CoroutineScope,
) {
    private val _state = MutableStateFlow(
        store.getString(KEY)?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { ApiJson.decodeFromString(WhitelistQuota.serializer(), it) }.getOrNull() },
    )

    /** The held quota; null until one was read for this account. */
    val state: StateFlow<WhitelistQuota?> = _state.asStateFlow()

    private val _teardownNotice = MutableStateFlow<AppError.Vpn.WhitelistQuotaExceeded?>(null)

    /** Set when a tunnel was stopped for a used-up allowance, until the UI consumed it. */
    val teardownNotice: StateFlow<AppError.Vpn.WhitelistQuotaExceeded?> = _teardownNotice.asStateFlow()

    private var readAt: TimeSource.Monotonic.ValueTimeMark? = null
    private var refreshJob: Job? = null

    init {
        scope.launch {
            auth.isLoggedIn.collect { signedIn ->
                if (!signedIn) {
                    readAt = null
                    hold(null)
                }
            }
        }
    }

    /** Reads the quota; a failed read keeps the held one. */
    suspend fun refresh() {
        if (!auth.isLoggedIn.value) return
        val read = try {
            routes.quota().getOrNull()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            null
        } ?: return
        if (!auth.isLoggedIn.value) return
        readAt = TimeSource.Monotonic.markNow()
        hold(read)
    }

    /** Reads the quota unless a read is younger than [STALE_AFTER]. */
    fun refreshIfStale(): Job? {
        if (readAt?.let { it.elapsedNow() < STALE_AFTER } == true) return null
        return requestRefresh()
    }

    /** Reads the quota now (joining a read already running). */
    fun requestRefresh(): Job =
        refreshJob?.takeIf { it.isActive } ?: scope.launch { refresh() }.also { refreshJob = it }

    /**
     * The refusal for a whitelist leg while the held allowance is used up, else null. Given the
     * [subscription], a confirmed Premium tier outranks a held free allowance (it was read before
     * the upgrade and is re-read).
     */
    fun exhaustedRefusal(subscription: WhitelistTierSource? = null): AppError.Vpn.WhitelistQuotaExceeded? {
        val quota = _state.value?.takeIf { it.isExhaustedAt(Clock.System.now().epochSeconds) } ?: return null
        if (subscription != null && quota.isFreePlan && subscription.tierConfirmed.value &&
            subscription.tier.value == Tier.Premium
        ) {
            return null
        }
        return AppError.Vpn.WhitelistQuotaExceeded(
            limitBytes = quota.limitBytes.takeIf { it > 0L },
            resetsAtEpochSeconds = quota.resetsAtEpochSeconds.takeIf { it > 0L },
            plan = quota.plan,
        )
    }

    /** Whether the automatic connect walk must leave the whitelist legs out: the allowance is used up. */
    fun automaticLegsClosed(): Boolean = exhaustedRefusal() != null

    /** A leg was refused for a used-up allowance: hold that, then re-read the quota. */
    suspend fun noteRefusal(refusal: AppError.Vpn.WhitelistQuotaExceeded) {
        val held = _state.value ?: WhitelistQuota(plan = refusal.plan, limitBytes = refusal.limitBytes ?: 0L)
        hold(
            held.copy(
                exhausted = true,
                resetsAtEpochSeconds = refusal.resetsAtEpochSeconds ?: held.resetsAtEpochSeconds,
            ),
        )
        requestRefresh()
    }

    /** A tunnel was stopped for [refusal]; the UI shows it once. */
    fun noteTeardown(refusal: AppError.Vpn.WhitelistQuotaExceeded) {
        _teardownNotice.value = refusal
    }

    fun consumeTeardownNotice() {
        _teardownNotice.value = null
    }

    private suspend fun hold(quota: WhitelistQuota?) {
        _state.value = quota
        store.putString(KEY, quota?.let { ApiJson.encodeToString(WhitelistQuota.serializer(), it) }.orEmpty())
    }

    private companion object {
        const val KEY = "whitelist_quota"
        val STALE_AFTER = 1.minutes
    }
}
