/*
 * The whitelist-routed allowance of the account: the traffic its whitelist legs (bypass, xdrive,
 * WebSocket) may carry in the current window, plus bought packs. Free accounts get a small monthly
 * allowance once they claim it; Premium gets a larger window and may top it up with packs.
 */
package com.brivofen.data.whitelist

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The free monthly allowance: [limitBytes] each window, claimed for a window until [claimedUntilEpochSeconds]. */
@Serializable
data class WhitelistFreeAllowance(
    val limitBytes: Long,
    @SerialName("windowStart") val windowStartEpochSeconds: Long = 0L,
    @SerialName("claimedUntil") val claimedUntilEpochSeconds: Long = 0L,
) {
    /** True when no claim covers [nowEpochSeconds]. */
    fun claimNeededAt(nowEpochSeconds: Long): Boolean = claimedUntilEpochSeconds <= nowEpochSeconds
}

/**
 * [limitBytes] is the whole allowance of the window (window allowance plus packs) and [usedBytes]
 * what was spent of it; [baseLimitBytes] is the plan's own allowance per window, before anything
 * carried over or added; [resetBytes] is the part that comes back at [resetsAtEpochSeconds] (0: no
 * reset known). [packBalanceBytes] is bought pack traffic the account holds even while not
 * [eligible] to use it. [plan] is the backend's plan name, `"free"` for the free allowance.
 */
@Serializable
data class WhitelistQuota(
    val plan: String? = null,
    @SerialName("shown") val isShown: Boolean = false,
    val eligible: Boolean = false,
    val limitBytes: Long = 0L,
    val baseLimitBytes: Long = 0L,
    val usedBytes: Long = 0L,
    val windowAllowanceBytes: Long = 0L,
    val windowUsedBytes: Long = 0L,
    @SerialName("windowStart") val windowStartEpochSeconds: Long = 0L,
    @SerialName("resetsAt") val resetsAtEpochSeconds: Long = 0L,
    val resetBytes: Long = 0L,
    val packRemainingBytes: Long = 0L,
    val packBalanceBytes: Long = 0L,
    val exhausted: Boolean = false,
    val freeAllowance: WhitelistFreeAllowance? = null,
) {
    val isFreePlan: Boolean get() = plan == FREE_PLAN

    val remainingBytes: Long get() = (limitBytes - usedBytes).coerceAtLeast(0L)

    /** A tenth of the allowance or less is left. */
    fun isNearLimit(): Boolean = limitBytes > 0L && remainingBytes <= limitBytes / NEAR_LIMIT_DIVISOR

    /** Used up at [nowEpochSeconds]: the window has not reset since the allowance ran out. */
    fun isExhaustedAt(nowEpochSeconds: Long): Boolean =
        (exhausted || (limitBytes > 0L && usedBytes >= limitBytes)) &&
            (resetsAtEpochSeconds <= 0L || nowEpochSeconds < resetsAtEpochSeconds)

    internal companion object {
        const val FREE_PLAN = "free"
        private const val NEAR_LIMIT_DIVISOR = 10L
    }
}
