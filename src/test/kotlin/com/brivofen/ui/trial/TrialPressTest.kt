/*
 * Creates an account-number account in the shared test app, then presses TrialPress twice. The
 * first press should run the callback once, leave no message and make the session Premium. The
 * second should be refused with the already-used message, skip the callback and leave inFlight
 * false.
 */
package com.brivofen.ui.trial

import com.brivofen.data.subscription.Tier
import com.brivofen.ui.di.StandInViewModelTest
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.trial_error_already_used
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull

class TrialPressTest : StandInViewModelTest() {

    @Test
    fun `a trial starts once, the second press is refused with its message`() = withStandIn {
        val app = app()
        val auth = app.data.authRepository
        auth.createAccountNumberAccount().getOrThrow().also { auth.completeAccountCreation(it).getOrThrow() }
        val trials = app.data.trialRepository
        trials.refresh()
        var started = 0

        val press = TrialPress()
        press.start(trials) { started++ }
        assertEquals(1, started)
        assertNull(press.message)
        assertEquals(Tier.Premium, auth.checkSession().getOrNull())

        press.start(trials) { started++ }
        assertEquals(1, started)
        assertEquals(Res.string.trial_error_already_used, press.message)
        assertFalse(press.inFlight)
    }
}
