/*
 * Lists the raw facts a plan card's status body shows. Each row holds only a value, and the
 * product layer turns it into a sentence.
 */
package com.brivofen.ui.products

import com.brivofen.data.billing.BillingPrice
import com.brivofen.data.whitelist.WhitelistQuota

/**
 * One line of a plan card's status body: a primitive fact (the number / the date). The
 * sentence it reads as is a product-surface concern, not the data layer.
 */
sealed interface DetailRow {
    /**
     * The timestamp is in epoch seconds, not milliseconds.
     */
    data class Since(val epochSeconds: Long) : DetailRow
    data class Price(val price: BillingPrice) : DetailRow
    data class AutoRenew(val on: Boolean) : DetailRow
    data class Devices(val used: Int, val limit: Int) : DetailRow
    data class WhitelistTraffic(val quota: WhitelistQuota) : DetailRow
    data class WhitelistPacksWaiting(val bytes: Long) : DetailRow
}
