package com.brivofen.ui.navigation

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshotFlow
import com.brivofen.data.referral.ReferralIncomingCode
import com.brivofen.data.referral.ReferralRepository
import com.brivofen.ui.components.BottomNavItem
import com.brivofen.ui.referral.ReferralClaimStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first

/**
 * A scoped caller only clears the code. On TV the code is cleared only if the offer is accepted.
 * Elsewhere the code is shown on the claim screen first.
 */
private suspend fun handleIncomingReferral(
    isScoped: Boolean,
    shell: PlatformShell,
    referrals: ReferralRepository,
    onTabSelected: (String) -> Unit,
    pagerState: PagerState,
    referralClaimStart: MutableState<ReferralClaimStart?>,
    incoming: ReferralIncomingCode,
) {
    if (isScoped) {
        referrals.consumeIncomingCode()
    } else if (shell.isTv) {
        val accepted = referrals.offerPendingCodeAndAwait(
            code = incoming.code,
            source = incoming.source,
        )
        // A declined offer leaves the incoming code in place.
        if (accepted) {
            referrals.consumeIncomingCode()
        }
    } else {
        // Wait until the pager has laid out at least one page before switching tabs.
        snapshotFlow { pagerState.layoutInfo.visiblePagesInfo.isNotEmpty() }
            .first { it }
        onTabSelected(BottomNavItem.SETTINGS.route)
        referralClaimStart.value = ReferralClaimStart(prefilledCode = incoming.code)
        // Suspends until the settings page is current, so the code is never consumed while another
        // page stays shown.
        snapshotFlow { pagerState.currentPage }
            .first { it == BottomNavItem.SETTINGS.pageIndex }
        // Give the claim screen time to pick up the code before it is cleared.
        delay(1200)
        referrals.consumeIncomingCode()
    }
}
