/*
 * Checks SharedSettingsViewModel against preference stores kept in temp JSON files. Turning on
 * auto-connect at boot is written to its store. Turning on biometrics first raises a confirmation
 * and writes the setting only after onBiometricConfirmationSuccess.
 */
package com.brivofen.ui.settings

import com.brivofen.data.settings.AutoConnectPreferences
import com.brivofen.data.settings.BiometricPreferences
import com.brivofen.data.settings.ProtocolPreferences
import com.brivofen.data.settings.VaultDnsPreferences
import com.brivofen.data.storage.DesktopPreferencesStore
import com.brivofen.ui.platform.IdleVpnController
import java.io.File
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.setMain
import kotlinx.coroutines.withTimeout

@OptIn(ExperimentalCoroutinesApi::class)
class SharedSettingsViewModelTest {

    private val dir = Files.createTempDirectory("settings-vm").toFile()
    /**
     * Each store name gets its own JSON file in the temp directory.
     */
    private fun store(name: String) = DesktopPreferencesStore(File(dir, "$name.json"))

    /**
     * A singleton subclass, so the view model gets a VPN controller that never connects or changes
     * state.
     */
    private object IdleController : IdleVpnController()

    @BeforeTest
    fun setUp() = Dispatchers.setMain(UnconfinedTestDispatcher())

    @AfterTest
    fun tearDown() = Dispatchers.resetMain()

    @Test
    fun `settings toggles persist and biometrics wait for confirmation`() = runBlocking {
        val biometric = BiometricPreferences(store("bio"))
        val autoConnect = AutoConnectPreferences(store("auto"))
        val vm = SharedSettingsViewModel(
            autoConnect, biometric, ProtocolPreferences(store("protocol")),
            VaultDnsPreferences(store("dns")), IdleController, masqueOffered = false,
        )

        vm.toggleAutoConnectOnBoot(true)
        // The write is asynchronous, so the test waits up to 60 seconds on the store's flow.
        withTimeout(60_000) { autoConnect.settingsFlow.first { it.autoConnectOnBoot } }

        vm.toggleBiometric(true)
        // Turning biometrics on only shows the confirmation; the stored value stays false.
        assertTrue(vm.showBiometricConfirmation.value)
        assertFalse(biometric.isBiometricEnabledSync())

        vm.onBiometricConfirmationSuccess()
        withTimeout(60_000) { biometric.settingsFlow.first { it.isBiometricEnabled } }
        // Success also hides the confirmation.
        assertFalse(vm.showBiometricConfirmation.value)
    }
}
