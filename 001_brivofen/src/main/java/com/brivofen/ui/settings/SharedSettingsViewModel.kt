/*
 * Exposes stored auto-connect, biometric, protocol and Vault DNS settings as StateFlows, each
 * given a fallback value until its source emits, plus a tunnel-active flag derived from the VPN
 * controller's connection state. Each setter launches a coroutine in viewModelScope that writes to
 * the matching preferences object. Cancellation is rethrown, and any other exception is only
 * logged, so callers get no result or error back. Enabling biometrics takes two steps:
 * toggleBiometric(true) only raises showBiometricConfirmation, and the preference is written in
 * onBiometricConfirmationSuccess, while onBiometricConfirmationCancel lowers the flag without
 * writing.
 */
package com.brivofen.ui.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivofen.core.vm.stateInVm
import com.brivofen.data.settings.AutoConnectPreferences
import com.brivofen.data.settings.AutoConnectSettings
import com.brivofen.data.settings.BiometricPreferences
import com.brivofen.data.settings.BiometricSettings
import com.brivofen.data.settings.ProtocolPreference
import com.brivofen.data.settings.ProtocolPreferences
import com.brivofen.data.settings.VaultDnsPreferences
import com.brivofen.ui.platform.VpnController
import com.brivofen.ui.util.UiLog
import com.brivofen.vpn.VpnConnectionState
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch

/**
 * Shared ViewModel for settings that are the same across all UI types.
 * Handles: Auto-connect, Biometric, and other fully cross-platform settings
 */
internal open class SharedSettingsViewModel(
    private val autoConnectPreferences: AutoConnectPreferences,
    private val biometricPreferences: BiometricPreferences,
    private val protocolPreferences: ProtocolPreferences,
    private val vaultDnsPreferences: VaultDnsPreferences,
    vpnController: VpnController
) : ViewModel() {

    /**
     * Auto-connect settings (shared across all platforms).
     */
    val autoConnectSettings: StateFlow<AutoConnectSettings> =
        autoConnectPreferences.settingsFlow.stateInVm(this, AutoConnectSettings())

    /**
     * Biometric authentication settings (shared across all platforms).
     */
    val biometricSettings: StateFlow<BiometricSettings> =
        biometricPreferences.settingsFlow.stateInVm(this, BiometricSettings())

    /** Current VPN protocol preference. */
    val protocolPreference: StateFlow<ProtocolPreference> =
        protocolPreferences.protocolFlow.stateInVm(this, ProtocolPreference.AUTO)

    /** Vault DNS opt-out (default ON). */
    val vaultDnsEnabled: StateFlow<Boolean> =
        vaultDnsPreferences.enabledFlow.stateInVm(this, true)

    /** Whether the VPN controller reports its rulesets as degraded. */
    val rulesetsDegraded: StateFlow<Boolean> = vpnController.rulesetsDegraded

    /** True while a tunnel is up or coming up. */
    val isTunnelActive: StateFlow<Boolean> =
        vpnController.state
            .map { it is VpnConnectionState.Connected || it is VpnConnectionState.Connecting }
            .stateInVm(this, false)

    /**
     * Set auto-connect on app launch.
     */
    fun toggleAutoConnectOnAppLaunch(enabled: Boolean) {
        // The call returns before the write runs, so the UI can only see the change through the
        // flows this class exposes.
        viewModelScope.launch {
            try {
                UiLog.d("Toggling auto-connect on app launch: enabled=$enabled")
                autoConnectPreferences.setAutoConnectOnAppLaunch(enabled)
                UiLog.d("Auto-connect on app launch ${if (enabled) "enabled" else "disabled"}")
            } catch (e: CancellationException) {
                // Rethrowing lets viewModelScope cancellation end the coroutine normally instead
                // of being logged as a failed write.
                throw e
            } catch (e: Exception) {
                // Failures are only logged; no state here changes, so the UI is not told that the
                // toggle did not persist.
                UiLog.e(e, "Failed to toggle auto-connect on app launch")
            }
        }
    }

    /**
     * Set auto-connect on device boot.
     */
    fun toggleAutoConnectOnBoot(enabled: Boolean) {
        // Same launch, write, log pattern as toggleAutoConnectOnAppLaunch, but for the boot
        // setting.
        viewModelScope.launch {
            try {
                UiLog.d("Toggling auto-connect on boot: enabled=$enabled")
                autoConnectPreferences.setAutoConnectOnBoot(enabled)
                UiLog.d("Auto-connect on boot ${if (enabled) "enabled" else "disabled"}")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                UiLog.e(e, "Failed to toggle auto-connect on boot")
            }
        }
    }

    /**
     * Set biometric authentication enabled/disabled.
     * Note: This triggers biometric confirmation if enabling.
     */
    fun toggleBiometric(enabled: Boolean) {
        // The enable branch does no suspending work, but it still runs inside the launch, so the
        // flag rises asynchronously rather than during this call.
        viewModelScope.launch {
            try {
                if (enabled) {
                    // Enabling biometric - requires confirmation
                    UiLog.d("Requesting biometric confirmation to enable")
                    // Nothing is stored yet; enabling is finished only by
                    // onBiometricConfirmationSuccess, so a dismissed dialog leaves biometrics off.
                    _showBiometricConfirmation.value = true
                } else {
                    // Disabling biometric - no confirmation needed
                    UiLog.d("Disabling biometric authentication")
                    // Disabling writes straight away, with no confirmation step.
                    biometricPreferences.setBiometricEnabled(false)
                    UiLog.d("Biometric authentication disabled")
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                UiLog.e(e, "Failed to toggle biometric")
            }
        }
    }

    /**
     * Called when biometric confirmation succeeds.
     * Completes the enabling of biometric authentication.
     */
    fun onBiometricConfirmationSuccess() {
        viewModelScope.launch {
            try {
                UiLog.d("Biometric confirmation succeeded, enabling")
                // The flag is lowered only after this write returns, so the dialog stays up while
                // the write is in progress.
                biometricPreferences.setBiometricEnabled(true)
                _showBiometricConfirmation.value = false
                UiLog.d("Biometric authentication enabled")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                UiLog.e(e, "Failed to enable biometric after confirmation")
                // The flag is also cleared on failure, so the dialog is not left stuck open even
                // though biometrics were not enabled.
                _showBiometricConfirmation.value = false
            }
        }
    }

    /**
     * Called when biometric confirmation is cancelled or fails.
     */
    fun onBiometricConfirmationCancel() {
        // This path only changes in-memory state, so it runs synchronously with no coroutine or
        // error handling.
        _showBiometricConfirmation.value = false
        UiLog.d("Biometric confirmation cancelled")
    }

    /** State for biometric confirmation dialog. */
    private val _showBiometricConfirmation = MutableStateFlow(false)
    /**
     * Read-only view of the dialog flag; it is changed only by toggleBiometric and the two
     * confirmation callbacks. These run only after construction, so declaring the flag below them
     * is safe.
     */
    val showBiometricConfirmation: StateFlow<Boolean> = _showBiometricConfirmation.asStateFlow()

    /** Set the VPN protocol preference. */
    fun setProtocolPreference(value: ProtocolPreference) {
        viewModelScope.launch {
            try {
                // The chosen value reaches protocolPreference only through
                // protocolPreferences.protocolFlow; until that emits, protocolPreference holds
                // AUTO.
                protocolPreferences.setProtocol(value)
                UiLog.d("Protocol preference set to $value")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                UiLog.e(e, "Failed to set protocol preference")
            }
        }
    }

    /** Set the Vault DNS opt-out. */
    fun setVaultDnsEnabled(enabled: Boolean) {
        viewModelScope.launch {
            try {
                // For example, setVaultDnsEnabled(false) turns Vault DNS off; the switch's default
                // before the store emits is true.
                vaultDnsPreferences.setEnabled(enabled)
                UiLog.d("Vault DNS ${if (enabled) "enabled" else "disabled"}")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                UiLog.e(e, "Failed to set Vault DNS preference")
            }
        }
    }
}
