/*
 * Checks that site-bypass entries typed into SplitTunnelingViewModel reach the JSON file behind
 * SiteBypassPreferences, are read back by a new preferences object over the same file, and move to
 * a second file through exportList and importList. For each test, Main is swapped for an
 * unconfined test dispatcher. The view models are given appScope, which tearDown cancels before
 * Main is restored.
 */
package com.brivofen.ui.splittunneling

import com.brivofen.data.settings.SiteBypassPreferences
import com.brivofen.data.settings.SiteBypassSettings
import com.brivofen.data.settings.SiteRouteMode
import com.brivofen.data.storage.DesktopPreferencesStore
import com.brivofen.ui.platform.IdleVpnController
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout

@OptIn(ExperimentalCoroutinesApi::class)
class SplitTunnelingViewModelTest {

    private val dir = Files.createTempDirectory("split").toFile()
    /**
     * The same name always maps to the same file, so a second store("site") reads what the first
     * one wrote.
     */
    private fun store(name: String) = DesktopPreferencesStore(File(dir, "$name.json"))
    private val appScope = CoroutineScope(Job())

    private object IdleController : IdleVpnController()

    @BeforeTest
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @AfterTest
    fun tearDown() {
        appScope.cancel()
        Dispatchers.resetMain()
    }

    @Test
    fun `entries made on the page survive a restart and move to another list by export and import`() = runBlocking {
        val vm = SplitTunnelingViewModel(SiteBypassPreferences(store("site")), IdleController, appScope)
        // The page observes the settings while it is shown.
        val page = launch { vm.siteBypassSettings.collect {} }
        // The scheme, the capital letters and the path are expected to fall away, leaving
        // example.com as in saved below.
        vm.onDomainInputChange("https://Example.com/path")
        vm.submitDomain()
        vm.onIpInputChange("10.0.0.0/8")
        vm.submitIpTarget()
        vm.setRouteMode(SiteRouteMode.ONLY_LISTED)
        val saved = SiteBypassSettings(SiteRouteMode.ONLY_LISTED, setOf("example.com"), setOf("10.0.0.0/8"))
        // Waits up to 60 seconds for the flow to show all three changes before the file is read
        // back.
        withTimeout(60_000) { vm.siteBypassSettings.first { it == saved } }
        assertEquals(saved, SiteBypassPreferences(store("site")).getSettings())

        var payload = ""
        vm.exportList { payload = it }
        // Both counts are 1 because the list holds one domain and one IP range.
        assertEquals(SiteTransferNotice.Exported(1, 1), vm.transferNotice.value)
        val other = SiteBypassPreferences(store("other"))
        val importer = SplitTunnelingViewModel(other, IdleController, appScope)
        importer.importList(payload)
        val notice = withTimeout(60_000) { importer.transferNotice.first { it != null } }
        assertEquals(SiteTransferNotice.Imported(1, 1, 0), notice)
        assertEquals(saved, SiteBypassPreferences(store("other")).getSettings())
        // The collector never ends on its own, and runBlocking waits for its children, so it must
        // be cancelled here.
        page.cancel()
    }
}
