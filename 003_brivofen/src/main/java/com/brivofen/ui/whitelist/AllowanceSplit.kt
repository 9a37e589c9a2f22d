/*
 * Converts a quota into window and pack segment sizes, a used amount and state flags, which the
 * computed properties combine into totals and the filled share.
 */
package com.brivofen.ui.whitelist

import androidx.compose.runtime.Immutable

import com.brivofen.data.whitelist.WhitelistQuota

// Splits the quota into the window allowance and the data on packs, so the bar
// can show the two parts separately instead of as a single number.

@Immutable
internal data class AllowanceSplit(
    val windowBytes: Long,
    val windowLeftBytes: Long,
    val packBytes: Long,
    val packLeftBytes: Long,
    val usedBytes: Long,
    val usedUp: Boolean,
    val warning: Boolean,
    val withReset: Boolean,
) {
    val totalBytes: Long get() = windowBytes + packBytes
    val leftBytes: Long get() = windowLeftBytes + packLeftBytes
    val hasPacks: Boolean get() = packLeftBytes > 0

    /**
     * A zero or negative total gives 0; otherwise the share is clamped, e.g. 3 used of 4 total
     * gives 0.75.
     */
    val usedShare: Float
        get() = if (totalBytes <= 0) 0f else (usedBytes.toDouble() / totalBytes).coerceIn(0.0, 1.0).toFloat()

    companion object {
        fun of(quota: WhitelistQuota): AllowanceSplit {
            val windowBytes = quota.windowAllowanceBytes
            val packLeftBytes = if (quota.meterShowsPacks) quota.packRemainingBytes else 0L
            // Usage beyond the window is charged to packs, e.g. 12 used against a window of 10
            // spends 2 pack bytes.
            val packSpentBytes = if (packLeftBytes > 0) {
                (quota.usedBytes - windowBytes).coerceAtLeast(0)
            } else {
                0L
            }
            // Either the exhausted flag or reaching the limit marks the bar as used up.
            val usedUp = quota.exhausted || quota.usedBytes >= quota.limitBytes
            return AllowanceSplit(
                windowBytes = windowBytes,
                windowLeftBytes = (windowBytes - quota.windowUsedBytes).coerceAtLeast(0),
                packBytes = if (packLeftBytes > 0) packSpentBytes + packLeftBytes else 0L,
                packLeftBytes = packLeftBytes,
                usedBytes = if (usedUp) {
                    // When used up, the used amount equals the whole bar, so it is drawn full
                    // whatever the raw usage figures say.
                    windowBytes + (if (packLeftBytes > 0) packSpentBytes + packLeftBytes else 0L)
                } else {
                    quota.windowUsedBytes + packSpentBytes
                },
                usedUp = usedUp,
                warning = !usedUp && packLeftBytes == 0L && quota.isNearLimit(),
                withReset = quota.resetBytes > 0,
            )
        }
    }
}
