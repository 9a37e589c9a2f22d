/*
 * Wraps a BillingViewModel as a (String) -> Unit callback that passes each URL to openReceipt.
 */
package com.brivofen.ui.products

private class SubscriptionOverviewOpenReceipt(private val viewModel: BillingViewModel) : (String) -> Unit {
    override fun invoke(url: String) = viewModel.openReceipt(url)
}
