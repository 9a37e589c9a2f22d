/*
 * Wraps a BillingViewModel as a no-argument callback that calls refresh on every invocation.
 */
package com.brivofen.ui.products

private class SubscriptionOverviewRefresh(private val viewModel: BillingViewModel) : () -> Unit {
    override fun invoke() = viewModel.refresh()
}
