package com.brivofen.ui.products

import com.brivofen.data.billing.BillingPrice

/** A single detail row. A closed set -> exhaustive `when`. */
sealed interface DetailRow {
    data class Since(val epochSeconds: Long) : DetailRow
    data class Price(val price: BillingPrice) : DetailRow
    data class AutoRenew(val on: Boolean) : DetailRow
    /**
     * Both counts are stored as given; no relation between them is enforced here.
     */
    data class Devices(val used: Int, val limit: Int) : DetailRow
}
