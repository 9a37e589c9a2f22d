/*
 * Adapts the view model's premium-required report into a plain no-argument callback for the pager.
 */
package com.brivofen.ui.navigation

import com.brivofen.ui.main.SharedMainViewModel

/** HomePager callback bound to [SharedMainViewModel.reportPremiumRequired]. */
internal class HomePagerReportPremiumRequired(
    private val receiver: SharedMainViewModel,
) : () -> Unit {
    override fun invoke() = receiver.reportPremiumRequired()
}
