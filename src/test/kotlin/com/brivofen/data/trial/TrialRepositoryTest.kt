/*
 * Runs TrialRepository for a signed-up free account against the server from withStandIn. It checks
 * a 7-day offer, one start that makes the session Premium, and a refused second start. The
 * repository state is read after each step to see both the record and whether a start may still be
 * offered.
 */
package com.brivofen.data.trial

import com.brivofen.data.subscription.Tier
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlin.time.Clock

class TrialRepositoryTest {

    @Test
    fun `a trial starts once and a second start is refused as already used`() = withStandIn { accounts ->
        val user = StandInAccount(this, "a").also(accounts::add).apply { signUp() }
        val repository = TrialRepository(
            TrialApi(user.client, apiBaseUrl), TrialDeviceSignals.none, { null }, user.auth, user.scope,
        )

        repository.refresh()
        assertTrue(repository.state.value.canOfferStart)
        assertEquals(7, repository.state.value.offer?.days)

        val started = assertIs<TrialStartResult.Started>(repository.start())
        val now = Clock.System.now()
        // With null as its first argument, runningTrialEnd is expected to take the end time from
        // the stored record.
        assertEquals(started.record.endsAt, runningTrialEnd(null, repository.state.value.record, now))
        // Measured right after the start, the time left is still the full 7 days.
        assertEquals(TrialTimeLeft.Days(7), trialTimeLeft(started.record.endsAt, now))
        assertTrue(!repository.state.value.canOfferStart && repository.state.value.seenActiveThisProcess)
        assertEquals(Tier.Premium, user.auth.checkSession().getOrNull())

        // A second start is refused as ALREADY_USED. After a refresh the record reads RUNNING and
        // no offer is made.
        assertEquals(TrialStartResult.Refused(TrialRefusal.ALREADY_USED), repository.start())
        repository.refresh()
        assertEquals(TrialStatus.RUNNING, repository.state.value.record?.status)
        assertEquals(null, repository.state.value.offer)
    }
}
