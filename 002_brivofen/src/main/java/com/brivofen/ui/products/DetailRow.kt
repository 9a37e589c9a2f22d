/*
 * Lists the closed set of row kinds in the subscription detail block, so a when over DetailRow can
 * cover each kind without an else branch.
 */
package com.brivofen.ui.products

import com.brivofen.data.billing.BillingPrice
import com.brivofen.data.whitelist.WhitelistQuota

/** Строки детального блока подписки. */
sealed interface DetailRow {
    data class Since(val epochSeconds: Long) : DetailRow
    data class Price(val price: BillingPrice) : DetailRow
    data class AutoRenew(val on: Boolean) : DetailRow
    /**
     * Used and limit are two separate counts, and nothing here checks that used stays within
     * limit.
     */
    data class Devices(val used: Int, val limit: Int) : DetailRow

    /** Расход белого трафика по квоте [quota]. */
    data class WhitelistTraffic(val quota: WhitelistQuota) : DetailRow
}
