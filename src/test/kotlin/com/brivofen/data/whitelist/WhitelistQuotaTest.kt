/*
 * Checks the whitelist traffic allowance. It covers the quota repository's meter, its refusal once
 * the allowance is used up, and the free claim allowed once per window and once per device. Usage
 * is raised by posting to the server's internal usage endpoint, as an exit node would, and read
 * back through quota.refresh(). The two helpers build the quota repository and the free-claim
 * client over one account's client, preferences, auth and scope. The claim client is given the
 * quota repository so a claim shows in the meter's state.
 */
package com.brivofen.data.whitelist

import com.brivofen.core.error.AppError
import com.brivofen.data.subscription.SubscriptionSource
import com.brivofen.data.subscription.Tier
import com.brivofen.data.trial.StandInAccount
import com.brivofen.data.trial.withStandIn
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.MutableStateFlow

class WhitelistQuotaTest {

    private fun StandInAccount.quota(apiBaseUrl: String) =
        whitelistQuotaRepository(WhitelistQuotaRoutes(WhitelistQuotaApi(client, apiBaseUrl)), preferences, auth, scope)

    /**
     * { device } fixes the device identity, so two accounts given the same string count as one
     * device.
     */
    private fun StandInAccount.freeClaims(apiBaseUrl: String, quota: WhitelistQuotaRepository, device: String) =
        WhitelistFreeClaims(
            WhitelistFreeClaimApi(client, apiBaseUrl), { device }, preferences, quota, auth.isLoggedIn, {},
        )

    /** The exit node's report of whitelist traffic. */
    private suspend fun StandInAccount.spend(apiBaseUrl: String, bytes: Long) {
        // The JSON body is built by hand from the signed-in account's id and the byte count.
        client.post(apiBaseUrl + "internal/whitelist/usage") { setBody("""{"accountId":"${account.id}","bytes":$bytes}""") }
    }

    @Test
    fun `the meter reads the allowance and a used-up allowance refuses the whitelist legs`() = withStandIn { accounts ->
        val user = StandInAccount(this, "p").also(accounts::add).apply { signUp("premium") }
        val quota = user.quota(apiBaseUrl)

        quota.refresh()
        // Spending 4,000,000,000 bytes of a 10,000,000,000-byte premium allowance leaves
        // 6,000,000,000, as asserted below.
        user.spend(apiBaseUrl, 4_000_000_000L)
        quota.refresh()
        val held = assertNotNull(quota.state.value)
        assertTrue(held.isShown && !held.isFreePlan)
        assertEquals(10_000_000_000L, held.limitBytes)
        assertEquals(6_000_000_000L, held.remainingBytes)
        assertNull(quota.exhaustedRefusal())
        assertFalse(quota.automaticLegsClosed())

        // Another 6,000,000,000 brings usage to exactly the limit, which already counts as used
        // up.
        user.spend(apiBaseUrl, 6_000_000_000L)
        quota.refresh()
        val refusal = assertNotNull(quota.exhaustedRefusal())
        assertEquals(10_000_000_000L, refusal.limitBytes)
        // The refusal carries the same reset time the meter read before.
        assertEquals(held.resetsAtEpochSeconds, refusal.resetsAtEpochSeconds)
        assertTrue(quota.automaticLegsClosed())
    }

    @Test
    fun `a used-up free allowance held from before an upgrade does not refuse a confirmed Premium tier`() = withStandIn { accounts ->
        val user = StandInAccount(this, "f").also(accounts::add).apply { signUp() }
        val quota = user.quota(apiBaseUrl)
        // The claim sets a 100,000,000-byte allowance, and spending exactly that amount uses it
        // up.
        user.freeClaims(apiBaseUrl, quota, device = "desk").claim()
        user.spend(apiBaseUrl, 100_000_000L)
        quota.refresh()

        // A tier source that reports a confirmed Premium tier, passed to exhaustedRefusal below.
        val tiers = object : SubscriptionSource {
            override val tier = MutableStateFlow<Tier>(Tier.Premium)
            override val tierConfirmed = MutableStateFlow(true)
        }
        assertEquals("free", assertNotNull(quota.exhaustedRefusal()).plan)
        // Without the tier source the held free refusal stands; with a confirmed Premium source it
        // is dropped.
        assertNull(quota.exhaustedRefusal(tiers))
    }

    @Test
    fun `the free allowance is claimed once per window and once per device`() = withStandIn { accounts ->
        val first = StandInAccount(this, "one").also(accounts::add).apply { signUp() }
        val firstQuota = first.quota(apiBaseUrl)
        val claims = first.freeClaims(apiBaseUrl, firstQuota, device = "laptop")
        firstQuota.refresh()
        assertTrue(claims.claimNeeded())
        assertEquals(100_000_000L, claims.allowanceBytes())

        assertEquals(WhitelistFreeClaimResult.Claimed, claims.claim())
        assertEquals(100_000_000L, firstQuota.state.value?.limitBytes)
        assertFalse(claims.claimNeeded())
        // After a claim the limit is the free allowance, and a second claim on the same account is
        // refused as not applicable.
        assertEquals(WhitelistFreeClaimResult.Refused(AppError.Vpn.WhitelistFreeNotApplicable), claims.claim())

        val second = StandInAccount(this, "two").also(accounts::add).apply { signUp() }
        val secondQuota = second.quota(apiBaseUrl)
        // Same device string as the first account, so the claim is refused as DeviceUsed.
        // refusedUntil takes the error's reset time.
        val secondClaims = second.freeClaims(apiBaseUrl, secondQuota, device = "laptop")
        val refused = assertIs<WhitelistFreeClaimResult.Refused>(secondClaims.claim())
        val deviceUsed = assertIs<AppError.Vpn.WhitelistFreeDeviceUsed>(refused.error)
        assertEquals(deviceUsed.resetsAtEpochSeconds, secondClaims.refusedUntil.value)
    }
}
