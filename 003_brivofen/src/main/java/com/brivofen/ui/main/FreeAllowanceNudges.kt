/*
 * Produces two upgrade prompts for free users, each a StateFlow the screen observes. offer merges
 * subscription, catalogue, quota and refusal-cooldown data into an optional row. It shows that row
 * only while the VPN is idle or errored, tagged with the bridge flag and whether connects keep
 * failing. low is filled by a collector started in init. The screen must then call takeLow before
 * showing a prompt, and onLowShown after.
 */
package com.brivofen.ui.main

import com.brivofen.core.error.AppError
import com.brivofen.data.VpnServer
import com.brivofen.data.subscription.SubscriptionSource
import com.brivofen.data.subscription.freeConfirmed
import com.brivofen.data.subscription.freeConfirmedFlow
import com.brivofen.data.whitelist.WhitelistFreeClaims
import com.brivofen.data.whitelist.WhitelistQuotaRepository
import com.brivofen.ui.platform.VpnController
import com.brivofen.ui.util.UiLog
import com.brivofen.vpn.VpnConnectionState
import kotlin.time.Clock
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChangedBy
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The free tier's two soft-upgrade prompts.
 *
 * **Connect failures** — two blocked-network failures in a row raise an
 * upgrade offer (see [offer]).
 *
 * **Low allowance** — while a confirmed free user sits on a single-hop `xd:`
 * tunnel, a running-low allowance raises a prompt (see [low]).
 */
class FreeAllowanceNudges(
    scope: CoroutineScope,
    private val vpnController: VpnController,
    private val subscriptionSource: SubscriptionSource,
    whitelistQuota: WhitelistQuotaRepository,
    /** Holds the refusal cooldown and the monthly low-allowance marks. */
    private val whitelistFreeClaims: WhitelistFreeClaims,
    catalogue: Flow<List<VpnServer>>,
    s3BridgeInUse: StateFlow<Boolean>,
) {
    /**
     * Raised once two blocked-network failures are counted. Only onConnectTapped and onConnected
     * lower it.
     */
    private val connectFailed = MutableStateFlow(false)
    /**
     * Plain counter kept by onConnectFailureSurfaced. Failures while on an xd: tunnel leave it
     * unchanged.
     */
    private var blockedNetworkFailures = 0

    /**
     * The inner combine decides whether a row exists at all. The outer combine decides whether it
     * may be offered now. The connect-failure flag only marks the offer; it never creates or
     * removes it.
     */
    val offer: StateFlow<FreeAllowanceOffer?> = combine(
        combine(
            subscriptionSource.tier,
            subscriptionSource.tierConfirmed,
            catalogue,
            whitelistQuota.state,
            whitelistFreeClaims.refusedUntil.standing(),
        ) { tier, confirmed, servers, quota, refusedUntil ->
            val now = Clock.System.now().epochSeconds
            // The free plan's allowance is already claimed for now.
            val claimReset = quota?.isFreePlan == true && quota.freeAllowance?.claimNeededAt(now) == false
            freeAllowanceRowOf(tier, confirmed, servers, quota, now)
                // A running refusal cooldown hides the row: an open-ended one
                // always, a timed one unless the allowance is already claimed.
                ?.takeUnless {
                    // Example with now = 1000. If refusedUntil = 4600 and the allowance still
                    // needs a claim, the row is hidden. With the same 4600 but claimReset true,
                    // the row shows. With refusedUntil = Long.MAX_VALUE it stays hidden either
                    // way. Any value ≤ 1000 hides nothing.
                    refusedUntil != null && refusedUntil > now &&
                        (refusedUntil == Long.MAX_VALUE || !claimReset)
                }
        },
        vpnController.state,
        s3BridgeInUse,
        connectFailed,
    ) { row, state, bridge, failed ->
        if (row == null) return@combine null
        // Only offer from a quiet disconnected/error state — never mid-dance,
        // where Reconciling/Connecting status flutters.
        if (state !is VpnConnectionState.Disconnected && state !is VpnConnectionState.Error) {
            return@combine null
        }
        // A non-null offer always has a row and a Disconnected or Error state. failed is false
        // until two blocked-network failures have been counted.
        FreeAllowanceOffer(row.row, row.sizeBytes, bridge, failed)
    }.stateIn(scope, SharingStarted.Eagerly, null)

    /**
     * Only dismissHint writes this, and it only ever sets true, so a dismissal lasts as long as
     * this object.
     */
    private val _hintDismissed = MutableStateFlow(false)
    val hintDismissed: StateFlow<Boolean> = _hintDismissed.asStateFlow()

    private val _low = MutableStateFlow<FreeAllowanceLow?>(null)

    // The prompt that `takeLow` last answered true for: a second take of the
    // same prompt shows it again without spending another mark.
    private var lowTaken: FreeAllowanceLow? = null

    /**
     * The low-allowance prompt, set while a confirmed free user is on a
     * single-hop `xd:` tunnel.
     */
    val low: StateFlow<FreeAllowanceLow?> = _low.asStateFlow()

    /**
     * The collector never writes null into _low. Leaving the single-hop tunnel therefore does not
     * withdraw a prompt; only takeLow and onLowShown clear it.
     */
    init {
        scope.launch {
            // Consecutive reads for the same month key are dropped.
            combine(
                vpnController.state,
                vpnController.connectedServer,
                whitelistQuota.state,
                // Only a confirmed free plan gets the prompt.
                subscriptionSource.freeConfirmedFlow(),
            ) { state, server, quota, free ->
                if (quota != null && free && isSingleHopOnXdrive(state, server)) {
                    // A null here passes distinctUntilChangedBy as a null key. Month K, then null,
                    // then K again lets the K prompt through a second time.
                    quota.freeAllowanceLowAt(Clock.System.now().epochSeconds)
                } else {
                    null
                }
            }.distinctUntilChangedBy { it?.monthKey }.collect { prompt ->
                if (prompt != null) _low.value = prompt
            }
        }
    }

    /**
     * Asks whether the screen should show [prompt]. Only the prompt currently
     * in [low] can be shown; the first take spends this month's mark, and a
     * second take of the prompt already dealt answers true again without
     * spending another.
     */
    suspend fun takeLow(prompt: FreeAllowanceLow): Boolean {
        // Compared by equality with the value in _low. A stale prompt from the screen is refused
        // without spending a mark.
        if (_low.value != prompt) return false
        val again = lowTaken == prompt
        // Tunnel and plan are checked again here because the state may have changed since the
        // prompt was emitted.
        val show = if (isSingleHopOnXdrive(vpnController.state.value, vpnController.connectedServer.value) &&
            subscriptionSource.freeConfirmed
        ) {
            // A second answer deals no second mark.
            again || spendLowMark(prompt)
        } else {
            false
        }
        if (show && !again) {
            UiLog.d("Free allowance running low on an xd: tunnel")
        }
        // Records the dealt prompt so a repeat take counts as again. A refusal clears it, so a
        // later take of the same prompt must spend a mark again.
        lowTaken = if (show) prompt else null
        // A refused prompt is withdrawn, but only if `_low` still holds it;
        // a newer prompt stays.
        if (!show && _low.value == prompt) _low.value = null
        return show
    }

    // Runs to completion even if the caller is cancelled.
    private suspend fun spendLowMark(prompt: FreeAllowanceLow): Boolean =
        withContext(NonCancellable) {
            // takeLowAllowancePrompt answers false once this month's mark is used. lowTaken is set
            // inside the NonCancellable block so it survives a cancelled caller.
            whitelistFreeClaims.takeLowAllowancePrompt(prompt.monthKey).also { if (it) lowTaken = prompt }
        }

    /**
     * Counts consecutive blocked-network failures while a network is
     * available; two in a row raise the offer. Failures on an `xd:` tunnel
     * are ignored.
     */
    fun onConnectFailureSurfaced(failure: AppError, onXdrive: Boolean, hasNetwork: Boolean) {
        if (onXdrive) return
        // Example: two blocked failures with network give 1 then 2, and the offer is flagged. If
        // any other failure, or one without network, comes between them, the count resets to 0.
        blockedNetworkFailures = if (hasNetwork && failure.isBlockedNetworkFailure()) {
            blockedNetworkFailures + 1
        } else {
            0
        }
        // The count is not reset at 2. A third blocked failure keeps the flag raised.
        if (blockedNetworkFailures >= 2) connectFailed.value = true
    }

    /** A fresh connect attempt retracts a prior offer. */
    fun onConnectTapped() {
        // Only the flag drops; the count stays. After a tap, a single further blocked failure
        // reaches 3 and flags the offer again.
        connectFailed.value = false
    }

    /**
     * Clears both, so a new offer needs two fresh failures.
     */
    fun onConnected() {
        blockedNetworkFailures = 0
        connectFailed.value = false
    }

    /** Marks the hint dismissed; see [hintDismissed]. */
    fun dismissHint() {
        _hintDismissed.value = true
    }

    /** Withdraws the low-allowance prompt once shown and forgets the dealt one. */
    fun onLowShown() {
        // The prompt is withdrawn even if lowTaken holds a different one.
        _low.value = null
        lowTaken = null
    }
}
