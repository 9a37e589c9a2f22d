/*
 * Exposes the persisted VPN settings as StateFlows for a settings screen and writes changes back
 * through the preference stores. Each read-only flow is a store or controller flow converted with
 * stateInVm, with a default that is shown until the first emission. Every write runs in
 * viewModelScope, rethrows CancellationException and only logs other failures. Turning biometrics
 * on goes through a confirmation flag: success persists the setting and clears the flag, and
 * cancel only clears it.
 */
package com.brivofen.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivofen.core.vm.stateInVm
import com.brivofen.data.settings.AutoConnectPreferences
import com.brivofen.data.settings.AutoConnectSettings
import com.brivofen.data.settings.BiometricPreferences
import com.brivofen.data.settings.BiometricSettings
import com.brivofen.data.settings.CustomDnsSettings
import com.brivofen.data.settings.ProtocolPreference
import com.brivofen.data.settings.ProtocolPreferences
import com.brivofen.data.settings.VaultDnsPreferences
import com.brivofen.ui.platform.VpnController
import com.brivofen.ui.util.UiLog
import com.brivofen.vpn.VpnConnectionState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * The preference-backed settings state: auto-connect, biometric lock,
 * protocol and Vault DNS.
 */
class SharedSettingsViewModel(
    private val autoConnectPreferences: AutoConnectPreferences,
    private val biometricPreferences: BiometricPreferences,
    private val protocolPreferences: ProtocolPreferences,
    private val vaultDnsPreferences: VaultDnsPreferences,
    vpnController: VpnController,
    val masqueOffered: Boolean,
) : ViewModel() {

    val autoConnectSettings: StateFlow<AutoConnectSettings> =
        autoConnectPreferences.settingsFlow.stateInVm(this, AutoConnectSettings())

    val biometricSettings: StateFlow<BiometricSettings> =
        biometricPreferences.settingsFlow.stateInVm(this, BiometricSettings())

    /**
     * The stored protocol is passed through effective(masqueOffered), so this shows the result of
     * that mapping rather than the raw stored value. It holds AUTO until the store first emits.
     */
    val protocolPreference: StateFlow<ProtocolPreference> =
        protocolPreferences.protocolFlow
            .map { it.effective(masqueOffered) }
            .stateInVm(this, ProtocolPreference.AUTO)

    /**
     * Reads as true until the store's first emission.
     */
    val vaultDnsEnabled: StateFlow<Boolean> =
        vaultDnsPreferences.enabledFlow.stateInVm(this, true)

    /**
     * Null both before the first emission and whenever the store emits null.
     */
    val customDns: StateFlow<CustomDnsSettings?> =
        vaultDnsPreferences.customDnsFlow.stateInVm(this, null)

    /** The live ruleset degrade signal from the VPN controller. */
    val rulesetsDegraded: StateFlow<Boolean> = vpnController.rulesetsDegraded

    /**
     * True when the VPN tunnel is connected or connecting.
     */
    val isTunnelActive: StateFlow<Boolean> = vpnController.state
        .map { it is VpnConnectionState.Connected || it is VpnConnectionState.Connecting }
        .stateInVm(this, false)

    /**
     * True while biometric enrollment is being confirmed.
     */
    private val _showBiometricConfirmation = MutableStateFlow(false)
    /**
     * Read-only view, so only this class can change the flag.
     */
    val showBiometricConfirmation: StateFlow<Boolean> = _showBiometricConfirmation.asStateFlow()

    /**
     * Suspends instead of launching, so the caller awaits the outcome: true once setCustomDns
     * returns, false if it throws any non-cancellation exception.
     */
    suspend fun saveCustomDns(settings: CustomDnsSettings): Boolean = try {
        vaultDnsPreferences.setCustomDns(settings)
        true
    } catch (e: kotlinx.coroutines.CancellationException) {
        throw e
    } catch (e: Exception) {
        UiLog.e(e, "Failed to save custom DNS preference")
        false
    }

    fun toggleAutoConnectOnAppLaunch(enabled: Boolean) {
        viewModelScope.launch { write("auto-connect on launch") { autoConnectPreferences.setAutoConnectOnAppLaunch(enabled) } }
    }

    fun toggleAutoConnectOnBoot(enabled: Boolean) {
        viewModelScope.launch { write("auto-connect on boot") { autoConnectPreferences.setAutoConnectOnBoot(enabled) } }
    }

    fun toggleBiometric(enabled: Boolean) {
        // Turning it on waits for the confirmation; turning it off is written at once.
        if (enabled) _showBiometricConfirmation.value = true
        else viewModelScope.launch { write("biometric") { biometricPreferences.setBiometricEnabled(false) } }
    }

    private suspend fun write(what: String, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            UiLog.e(e, "Failed to set $what preference")
        }
    }

    /**
     * Called when biometric confirmation succeeds.
     * Enables biometric authentication and hides the confirmation.
     */
    fun onBiometricConfirmationSuccess() {
        viewModelScope.launch {
            try {
                UiLog.d("Biometric confirmation succeeded, enabling")
                biometricPreferences.setBiometricEnabled(true)
                // Cleared only after the write succeeds, so the confirmation stays up while the
                // preference is being saved.
                _showBiometricConfirmation.value = false
                UiLog.d("Biometric authentication enabled")
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                UiLog.e(e, "Failed to enable biometric after confirmation")
                // Also cleared on failure, so the confirmation does not stay stuck. The stored
                // biometric setting keeps whatever value it had.
                _showBiometricConfirmation.value = false
            }
        }
    }

    /**
     * Called when biometric confirmation is cancelled.
     */
    fun onBiometricConfirmationCancel() {
        // Synchronous and writes no preference, so the stored biometric setting is left unchanged.
        _showBiometricConfirmation.value = false
        UiLog.d("Biometric confirmation cancelled")
    }

    fun setProtocolPreference(value: ProtocolPreference) {
        viewModelScope.launch {
            try {
                protocolPreferences.setProtocol(value)
                UiLog.d("Protocol preference set to $value")
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                // A failure is only logged. protocolPreference goes on showing whatever the store
                // emits.
                UiLog.e(e, "Failed to set protocol preference")
            }
        }
    }

    fun setVaultDnsEnabled(enabled: Boolean) {
        viewModelScope.launch {
            try {
                vaultDnsPreferences.setEnabled(enabled)
                UiLog.d("Vault DNS ${if (enabled) "enabled" else "disabled"}")
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                // As with the protocol, a failed write is logged and vaultDnsEnabled keeps
                // reflecting the store.
                UiLog.e(e, "Failed to set Vault DNS preference")
            }
        }
    }
}
