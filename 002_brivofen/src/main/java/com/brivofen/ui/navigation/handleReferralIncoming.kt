/*
 * Routes an incoming referral code and then consumes it in the repository. Scoped callers consume
 * it at once. TV shells offer it to the repository and stop if it is not delivered. Other shells
 * wait for the pager's layout, select the settings tab, set a claim start, wait for page 3 and
 * pause before consuming.
 */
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

private suspend fun handleReferralIncoming(
    incoming: ReferralIncomingCode,
    isScoped: Boolean,
    shell: PlatformShell,
    referrals: ReferralRepository,
    onTabSelected: (String) -> Unit,
    pagerState: PagerState,
    referralClaimStart: MutableState<ReferralClaimStart?>
) {
    if (isScoped) {
        referrals.consumeIncomingCode()
        return
    }

    if (shell.isTv) {
        val delivered = referrals.offerPendingCodeAndAwait(
            incoming.code,
            incoming.source
        )
        // Returning here skips consumeIncomingCode, so an undelivered code is left unconsumed.
        if (!delivered) {
            return
        }
    } else {
        // Wait until the pager has laid out its pages, then open settings with the claim
        snapshotFlow { pagerState.layoutInfo.visiblePagesInfo.isNotEmpty() }.first { it }
        onTabSelected(BottomNavItem.SETTINGS.route)
        referralClaimStart.value = ReferralClaimStart(incoming.code)

        snapshotFlow { pagerState.currentPage }
            .first(pageMatcher(page = 3))
        // A fixed pause runs after page 3 is reached and before the code is consumed.
        delay(timeMillis = 1200L)
    }

    referrals.consumeIncomingCode()
}
