/*
 * Derives the free-allowance state for a free-tier user from the tier, quota, catalogue and
 * current epoch second. freeAllowanceRowOf picks the free Xdrive row and its size, and
 * freeAllowanceLowAt raises a warning when a claimed allowance runs low. Both use claimNeededAt to
 * tell a claimed month from an unclaimed one. A private deadline flow sends a stored expiry and
 * then clears it when that time passes.
 */
@file:JvmName("FreeAllowanceOfferKt")

package com.brivofen.ui.main

import com.brivofen.core.error.AppError
import com.brivofen.data.VpnServer
import com.brivofen.data.server.xdriveRows
import com.brivofen.data.subscription.Tier
import com.brivofen.data.whitelist.WhitelistQuota
import com.brivofen.vpn.VpnConnectionState
import kotlin.time.Clock
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.collectLatest

private const val BLOCKED_NETWORK_FAILURES = 2

/**
 * Emits the deadline while it still lies in the future, and null once it has passed.
 */
internal fun StateFlow<Long?>.standing(): Flow<Long?> = channelFlow {
    // collectLatest cancels a pending wait when a new deadline arrives, so only the latest
    // deadline's expiry is ever sent; for example, a deadline 100 s ahead is sent, then null
    // follows 100 s later.
    collectLatest { until ->
        val left = if (until != null) until - Clock.System.now().epochSeconds else 0L
        // A null deadline, or one already reached, sends null at once; a deadline equal to now
        // gives left 0 and so null.
        send(until?.takeIf { left > 0L })
        if (left <= 0L) return@collectLatest
        // Long.MAX_VALUE means the deadline never passes.
        if (until == Long.MAX_VALUE) return@collectLatest
        delay(left.toDuration(DurationUnit.SECONDS))
        send(null)
    }
}

/**
 * Whether the tunnel is connected on a single hop through an Xdrive server.
 */
internal fun isSingleHopOnXdrive(
    state: VpnConnectionState,
    server: VpnServer?,
): Boolean = state is VpnConnectionState.Connected &&
    !state.isMultiHop &&
    server?.isXdrive == true

/**
 * Only failures a blocked port would actually produce -- not every `VpnConnectionState.Failed`.
 */
internal fun AppError.isBlockedNetworkFailure(): Boolean = this == AppError.Vpn.ConnectionFailed ||
    this == AppError.Vpn.NoTunnelTraffic ||
    this == AppError.Vpn.ConnectionLost ||
    this == AppError.Network.Timeout

/**
 * The free Xdrive row offered to a confirmed free-tier user, with the allowance size.
 *
 * Returns null for a paid or unconfirmed tier, an exhausted quota, a spent claimed month,
 * or when no unlocked free Xdrive row is in the catalogue.
 */
internal fun freeAllowanceRowOf(
    tier: Tier,
    tierConfirmed: Boolean,
    catalogue: List<VpnServer>,
    quota: WhitelistQuota?,
    nowEpochSeconds: Long,
): FreeAllowanceRow? {
    // account is set only when a month has been claimed on a free plan with a positive limit; its
    // remaining bytes then become the offer size.
    val account = quota?.takeIf {
        it.isFreePlan && it.limitBytes > 0L &&
            it.freeAllowance?.claimNeededAt(nowEpochSeconds) == false
    }
    // An exhausted quota blocks the offer even when no month is claimed, while a null quota counts
    // as not exhausted.
    val eligible = tierConfirmed && tier is Tier.Free &&
        quota?.isExhaustedAt(nowEpochSeconds) != true &&
        (account == null || account.remainingBytes > 0L)
    if (!eligible) return null

    // Without a claimed month, use the quota's allowance limit or the default of 100 MB.
    val sizeBytes = when {
        // For example, a claimed month with 30 MB left gives a sizeBytes of 30_000_000.
        account != null -> account.remainingBytes
        quota != null -> quota.freeAllowance?.limitBytes ?: 100_000_000L
        else -> 100_000_000L
    }

    // No unlocked row serving free Xdrive means no offer, even for an eligible user.
    val row = xdriveRows(catalogue, false, true)
        .firstOrNull { it.servesFreeXdrive && !it.locked }
        ?: return null
    return FreeAllowanceRow(row = row, sizeBytes = sizeBytes)
}

private const val LOW_ALLOWANCE_DIVISOR = 5L
private const val LOW_ALLOWANCE_FLOOR_BYTES = 20_000_000L

/**
 * The low-allowance warning for a claimed free allowance, or `null` when nothing is left
 * to warn about: no claimed allowance, no known window start, or remaining bytes above the
 * threshold (a fifth of the limit, at least 20 MB) or already at zero.
 */
internal fun WhitelistQuota.freeAllowanceLowAt(nowEpochSeconds: Long): FreeAllowanceLow? {
    val grant = freeAllowance?.takeIf {
        isFreePlan && limitBytes > 0L && !it.claimNeededAt(nowEpochSeconds)
    } ?: return null
    // For example, a 200 MB limit gives a 40 MB threshold, while a 50 MB limit gives 10 MB, which
    // is raised to the 20 MB floor.
    val threshold = maxOf(limitBytes / LOW_ALLOWANCE_DIVISOR, LOW_ALLOWANCE_FLOOR_BYTES)
    // Prefer the allowance's own window start, then the quota's.
    val anchor = grant.windowStartEpochSeconds.takeIf { it > 0L }
        ?: windowStartEpochSeconds.takeIf { it > 0L }
        ?: return null
    val remaining = remainingBytes
    // Zero remaining is excluded, so a fully spent allowance gets no low warning.
    return if (remaining in 1L..threshold) FreeAllowanceLow(remaining, anchor) else null
}
