/*
 * Checks the path an install-code link takes, from the desktop command line or into the running
 * app, to the redeem router. Arguments are filtered with DesktopDeepLinks.isLaunchUrl, and the one
 * kept goes to handleIncomingUrl before any screen exists. A RedeemRouterViewModel built
 * afterwards over UiInstallCodeEvents still starts at the Confirm step with that code, so a code
 * handled early waits until a router reads it.
 */
package com.brivofen.ui

import com.brivofen.ui.di.UiInstallCodeEvents
import com.brivofen.ui.install.PairingStep
import com.brivofen.ui.install.RedeemRouterViewModel
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain

@OptIn(ExperimentalCoroutinesApi::class)
class DesktopDeepLinksTest {

    /**
     * Main is swapped for an unconfined test dispatcher so view-model work started here runs at
     * once on the calling thread; tearDown restores Main after each test.
     */
    @BeforeTest
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @AfterTest
    fun tearDown() = Dispatchers.resetMain()

    @Test
    fun `an install-code link on the command line opens the redeem flow once it starts`() {
        // Only the app-scheme link passes isLaunchUrl; the flag and the link to another host are
        // dropped, as the next assertion expects.
        val args = arrayOf("--flag", "brivofen://pair#123-456", "https://elsewhere.example/pair#654321")
        // As main does it, before any screen exists.
        val launchUrls = args.filter(DesktopDeepLinks::isLaunchUrl)
        assertEquals(listOf("brivofen://pair#123-456"), launchUrls)
        assertTrue(DesktopDeepLinks.handleIncomingUrl(launchUrls.single()))
        // handleIncomingUrl returns false for a pairing path on a host it does not accept, so that
        // link reaches no router.
        assertFalse(DesktopDeepLinks.handleIncomingUrl("https://elsewhere.example/pair#654321"))

        val router = RedeemRouterViewModel(UiInstallCodeEvents)
        // The hyphen in the link's fragment is gone from the expected code, so this fragment is
        // normalised before it reaches the router.
        assertEquals(PairingStep.Confirm("123456"), router.step.value)

        // The website's pairing page delivered to the running app goes the same way.
        assertTrue(DesktopDeepLinks.handleIncomingUrl("https://service.example/ru/pair#Zk3_q-8pR2mT9xW4"))
        // A later link replaces the step on the same router, and this fragment comes through
        // exactly as given, underscore and hyphen included.
        assertEquals(PairingStep.Confirm("Zk3_q-8pR2mT9xW4"), router.step.value)
    }
}
