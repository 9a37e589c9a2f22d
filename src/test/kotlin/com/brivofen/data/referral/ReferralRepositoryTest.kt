package com.brivofen.data.referral

import com.brivofen.data.trial.StandInAccount
import com.brivofen.data.trial.withStandIn
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

class ReferralRepositoryTest {

    private fun StandInAccount.referrals(apiBaseUrl: String) = ReferralRepository(
        ReferralApi(client, apiBaseUrl),
        ReferralSnapshotStore(preferences),
        ReferralIntroStore(preferences),
        PendingReferralStore(preferences),
        auth,
        scope,
    )

    @Test
    fun `the programme loads with the code, and a friend's claim shows in the inviter's stats`() = withStandIn { accounts ->
        val inviter = StandInAccount(this, "inviter").also(accounts::add).apply { signUp() }.referrals(apiBaseUrl)
        val friend = StandInAccount(this, "friend").also(accounts::add).apply { signUp() }.referrals(apiBaseUrl)

        inviter.refresh()
        val program = assertIs<ReferralProgram.Enabled>(inviter.state.value.program)
        val code = assertNotNull(program.codeDisplay)
        assertEquals(0, program.stats.attributed)
        assertEquals(30, program.maxRefereeDays)

        // Pasted inside a message, in lower case.
        val applied = assertIs<ReferralClaimResult.Applied>(friend.claim("join me: ${code.lowercase()} !", ReferralClaimSource.MANUAL))
        assertTrue(applied.newlyAttributed)
        val friendProgram = assertIs<ReferralProgram.Enabled>(friend.state.value.program)
        assertTrue(!friendProgram.invited.canClaim)

        inviter.refresh()
        assertEquals(1, (inviter.state.value.program as ReferralProgram.Enabled).stats.attributed)
    }

    @Test
    fun `one's own code, an unknown code and a second claim are refused`() = withStandIn { accounts ->
        val inviter = StandInAccount(this, "inviter").also(accounts::add).apply { signUp() }.referrals(apiBaseUrl)
        val other = StandInAccount(this, "other").also(accounts::add).apply { signUp() }.referrals(apiBaseUrl)
        val friend = StandInAccount(this, "friend").also(accounts::add).apply { signUp() }.referrals(apiBaseUrl)
        inviter.refresh()
        other.refresh()
        val code = (inviter.state.value.program as ReferralProgram.Enabled).codeDisplay!!
        val otherCode = (other.state.value.program as ReferralProgram.Enabled).codeDisplay!!

        assertEquals(ReferralClaimResult.Refused(ReferralRefusal.OWN_CODE), inviter.claim(code, ReferralClaimSource.MANUAL))
        val unknown = if (code.startsWith("0")) "1" + code.drop(1) else "0" + code.drop(1)
        assertEquals(ReferralClaimResult.Refused(ReferralRefusal.CODE_NOT_FOUND), friend.claim(unknown, ReferralClaimSource.MANUAL))
        assertIs<ReferralClaimResult.Applied>(friend.claim(code, ReferralClaimSource.MANUAL))
        assertEquals(
            ReferralClaimResult.Refused(ReferralRefusal.ALREADY_ATTRIBUTED),
            friend.claim(otherCode, ReferralClaimSource.MANUAL),
        )
    }

    @Test
    fun `a code that arrives while signed out is offered again after sign-in`() = withStandIn { accounts ->
        val inviter = StandInAccount(this, "inviter").also(accounts::add).apply { signUp() }.referrals(apiBaseUrl)
        inviter.refresh()
        val code = (inviter.state.value.program as ReferralProgram.Enabled).code!!

        val friendAccount = StandInAccount(this, "friend").also(accounts::add)
        val friend = friendAccount.referrals(apiBaseUrl)
        assertTrue(friend.offerPendingCodeAndAwait(code, ReferralClaimSource.APP_LINK))

        friendAccount.signUp()
        val incoming = withTimeout(60_000) { friend.incomingCodes.first() }
        assertEquals(ReferralIncomingCode(code, ReferralClaimSource.APP_LINK), incoming)
        assertIs<ReferralClaimResult.Applied>(friend.claim(incoming.code, incoming.source))
    }

    @Test
    fun `a code still offered at sign-out is kept for the next sign-in`() = withStandIn { accounts ->
        val inviter = StandInAccount(this, "inviter").also(accounts::add).apply { signUp() }.referrals(apiBaseUrl)
        inviter.refresh()
        val code = (inviter.state.value.program as ReferralProgram.Enabled).code!!

        val friendAccount = StandInAccount(this, "friend").also(accounts::add)
        val friend = friendAccount.referrals(apiBaseUrl)
        assertTrue(friend.offerPendingCodeAndAwait(code, ReferralClaimSource.APP_LINK))
        friendAccount.signUp()
        val incoming = withTimeout(60_000) { friend.incomingCodes.first() }

        friendAccount.auth.logout(wipeDeviceId = false)
        friend.stageSignedOutReferralCode(incoming)
        friendAccount.signUp()
        assertEquals(incoming, withTimeout(60_000) { friend.incomingCodes.first() })
    }
}
