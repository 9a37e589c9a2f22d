/*
 * Drives the multi-hop view model through the wizard, then through a second instance built on the
 * same directory. It checks that the pair chosen at connect is stored and can be connected again
 * from the saved list. Both instances open their databases on dir, so the second one sees only
 * what the first persisted, which plays the part of an app restart. The VPN controller is replaced
 * by one that records each connect request as entry-exit, and the subscription is fixed at a
 * confirmed Premium tier.
 */
package com.brivofen.ui.multihop

import com.brivofen.data.db.databaseBuilder
import com.brivofen.data.multihop.MultiHopPairRepository
import com.brivofen.data.network.probe.JvmLatencyProbe
import com.brivofen.data.server.ServerApi
import com.brivofen.data.server.ServerLatencyTracker
import com.brivofen.data.server.ServerRepository
import com.brivofen.data.subscription.SubscriptionSource
import com.brivofen.data.subscription.Tier
import com.brivofen.data.trial.StandInAccount
import com.brivofen.data.trial.withStandIn
import com.brivofen.stubs.StandInServer
import com.brivofen.ui.map.MapAnimationManager
import com.brivofen.ui.platform.IdleVpnController
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout

@OptIn(ExperimentalCoroutinesApi::class)
class MultiHopViewModelTest {

    /**
     * Holds the databases of both instances and is deleted after each test, so no saved pair
     * reaches the next one.
     */
    private val dir = Files.createTempDirectory("multihop-vm").toFile()

    /** Records the multi-hop connects the view model asks for. */
    private val connects = mutableListOf<String>()
    private val controller = object : IdleVpnController() {
        override suspend fun connectMultiHop(entryCountry: String, exitCountry: String) {
            connects += "$entryCountry-$exitCountry"
        }
    }

    private val premium = object : SubscriptionSource {
        override val tier = MutableStateFlow<Tier>(Tier.Premium)
        override val tierConfirmed = MutableStateFlow(true)
    }

    /** The view model as multiHopViewModel() builds it, over stores opened on [dir] (a fresh run each call). */
    private fun StandInServer.viewModel(user: StandInAccount) = MultiHopViewModel(
        serverRepository = ServerRepository(ServerApi(user.client, apiBaseUrl), databaseBuilder(dir).build().vpnServerDao(), user.scope),
        pairRepository = MultiHopPairRepository(databaseBuilder(dir).build().multiHopPairDao()),
        vpnController = controller,
        mapAnimationManager = MapAnimationManager(),
        latencyTracker = ServerLatencyTracker(JvmLatencyProbe(), user.scope),
        subscriptionSource = premium,
    )

    /**
     * An unconfined Main dispatcher runs view model coroutines eagerly in the calling thread.
     */
    @BeforeTest
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @AfterTest
    fun tearDown() {
        Dispatchers.resetMain()
        dir.deleteRecursively()
    }

    @Test
    fun `a pair picked in the wizard is saved on connect and offered again after a restart`() = withStandIn { accounts ->
        val user = StandInAccount(this, "hop").also(accounts::add).apply { signUp("premium") }
        val first = viewModel(user)
        // The wizard picks need the country list, so the test waits until it has loaded.
        withTimeout(60_000) { first.uiState.first { it.countries.isNotEmpty() } }
        first.openWizard()
        first.selectWizardEntry("DE")
        first.selectWizardExit("US")
        first.connect()
        // The second instance is built only after connectedEvent, so the save from this connect
        // has to be done by then.
        withTimeout(60_000) { first.connectedEvent.first() }

        val second = viewModel(user)
        // single() demands exactly one saved pair, so a duplicate save or a missing one fails
        // here.
        val saved = withTimeout(60_000) { second.uiState.first { it.pairs.isNotEmpty() } }.pairs.single()
        second.selectSavedPair(saved)
        second.connect()
        withTimeout(60_000) { second.connectedEvent.first() }
        // One record per instance, both in the entry-exit order chosen in the wizard.
        assertEquals(listOf("DE-US", "DE-US"), connects)
    }
}
