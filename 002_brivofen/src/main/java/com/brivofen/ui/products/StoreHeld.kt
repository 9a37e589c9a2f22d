/*
 * Either wraps one billing subscription row or marks the holding suspended.
 */
package com.brivofen.ui.products

import com.brivofen.data.billing.BillingSubscription

sealed interface StoreHeld {
    data class Row(val row: BillingSubscription) : StoreHeld
    data object Suspended : StoreHeld
}
