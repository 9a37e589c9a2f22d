/*
 * A flow collector that hands each incoming referral code and its source to the repository's
 * pending-offer call.
 */
package com.brivofen.ui.navigation

import com.brivofen.data.referral.ReferralIncomingCode
import com.brivofen.data.referral.ReferralRepository

import kotlinx.coroutines.flow.FlowCollector

private class SignedOutReferralCodesCollector(
    private val referrals: ReferralRepository,
) : FlowCollector<ReferralIncomingCode> {
    override suspend fun emit(incoming: ReferralIncomingCode) {
        // Collection waits here for the result, and when it is false the incoming code is left
        // unconsumed.
        if (referrals.offerPendingCodeAndAwait(incoming.code, incoming.source)) {
            referrals.consumeIncomingCode()
        }
    }
}
