/*
 * Creates two account-number accounts and a ReferralViewModel for each, then checks the claim
 * rules. One's own code and a truncated code are refused. The friend's full claim succeeds and,
 * after a refresh, raises the inviter's attributed count from 0 to 1.
 */
package com.brivofen.ui.referral

import com.brivofen.data.referral.ReferralClaimSource
import com.brivofen.data.referral.ReferralProgram
import com.brivofen.ui.di.StandInViewModelTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first

class ReferralViewModelTest : StandInViewModelTest() {

    @Test
    fun `the overlay shows the code and stats, one's own code and a short one are refused, a friend's claim counts`() = withStandIn {
        val (inviter, friend) = List(2) {
            app().also { app ->
                val auth = app.data.authRepository
                auth.createAccountNumberAccount().getOrThrow().also { auth.completeAccountCreation(it).getOrThrow() }
            }
        }.map { ReferralViewModel(it.uiGraph) }

        inviter.refresh()
        val program = assertIs<ReferralProgram.Enabled>(inviter.state.first { it.program is ReferralProgram.Enabled }.program)
        val code = program.codeDisplay!!
        assertEquals(0, program.stats.attributed)

        inviter.applyCode(code, ReferralClaimSource.MANUAL)
        assertEquals(ReferralClaimUiState.Error(ReferralClaimError.OWN_CODE), inviter.claim.first { it is ReferralClaimUiState.Error })

        friend.applyCode(code.take(3), ReferralClaimSource.MANUAL)
        // The short code is refused at once, so claim.value is read without waiting.
        assertEquals(ReferralClaimUiState.Error(ReferralClaimError.INCOMPLETE), friend.claim.value)
        // Clears the error state before the full code is tried.
        friend.onClaimInputEdited()
        friend.applyCode(code, ReferralClaimSource.MANUAL)
        assertTrue(assertIs<ReferralClaimUiState.Success>(friend.claim.first { it is ReferralClaimUiState.Success }).newlyAttributed)

        // The new count shows only after another refresh.
        inviter.refresh()
        inviter.state.first { (it.program as? ReferralProgram.Enabled)?.stats?.attributed == 1 }
    }
}
