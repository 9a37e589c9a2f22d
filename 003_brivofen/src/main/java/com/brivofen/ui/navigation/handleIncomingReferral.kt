/*
 * Routes an incoming referral code by context, then marks it consumed through the repository. A
 * scoped caller consumes the code at once. A TV shell consumes it only if the awaited offer
 * succeeds. Otherwise it first waits for the pager to have visible pages, then switches to the
 * settings tab and seeds a claim start with the code. It then waits for page 3 and 1.2 seconds
 * before consuming.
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

private suspend fun handleIncomingReferral(
    incoming: ReferralIncomingCode,
    isScoped: Boolean,
    shell: PlatformShell,
    referrals: ReferralRepository,
    onTabSelected: (String) -> Unit,
    pagerState: PagerState,
    referralClaimStart: MutableState<ReferralClaimStart?>,
) {
    when {
        isScoped -> referrals.consumeIncomingCode()
        shell.isTv -> {
            // When the awaited offer returns false, the code is left unconsumed.
            if (referrals.offerPendingCodeAndAwait(incoming.code, incoming.source)) {
                referrals.consumeIncomingCode()
            }
        }
        else -> {
            snapshotFlow { pagerState.layoutInfo.visiblePagesInfo.isNotEmpty() }
                .first { it }
            onTabSelected(BottomNavItem.SETTINGS.route)
            referralClaimStart.value = ReferralClaimStart(incoming.code)
            snapshotFlow { pagerState.currentPage }.first { it == 3 }
            delay(1_200)
            referrals.consumeIncomingCode()
        }
    }
}
