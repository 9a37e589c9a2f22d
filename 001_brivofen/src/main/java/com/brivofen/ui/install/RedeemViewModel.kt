/*
 * Backs a screen where the user types a code and a device name, then redeems the code through the
 * repository. Setters and redeem all write one state flow, and isWorking blocks new input and
 * repeat requests until the launched call finishes. Device info is read once and supplies the
 * default name and the device id.
 */
package com.brivofen.ui.install

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivofen.core.error.AppError
import com.brivofen.core.error.toAppError
import com.brivofen.data.auth.DeviceInfoSource
import com.brivofen.data.install.InstallCodesRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class RedeemViewModel(
    private val repository: InstallCodesRepository,
    deviceInfoSource: DeviceInfoSource,
) : ViewModel() {

    /** Resolved once per view-model lifetime. */
    private val deviceInfo = deviceInfoSource.current()

    private val _state = MutableStateFlow(RedeemUiState(deviceName = deviceInfo.deviceName))
    val state: StateFlow<RedeemUiState> = _state.asStateFlow()

    /** Updates the redeem code as the user types; ignored while a redeem is in flight. */
    fun setCode(rawCode: String) = _state.update {
        // Typing also clears any earlier error, but while isWorking is set the update returns the
        // same state, so keystrokes are dropped.
        if (it.isWorking) it else it.copy(rawCode = rawCode, error = null)
    }

    /** Updates the free-form device name. */
    fun setDeviceName(name: String) {
        // Clamp to a maximum length.
        val sanitised = name.take(DEVICE_NAME_MAX_LENGTH)
        // Longer input is cut, not rejected: a 70-character name keeps its first 64 characters.
        _state.update { it.copy(deviceName = sanitised) }
    }

    fun redeem(onSuccess: () -> Unit) {
        val current = _state.value
        // A second tap while a request runs returns here, because isWorking is set before the
        // coroutine starts.
        if (current.isWorking) return

        val code = current.rawCode
        // A blank or spaces-only name falls back to the name read at construction.
        val nameForServer = current.deviceName.ifBlank { deviceInfo.deviceName }

        // A blank code never reaches the repository; it only sets an error on the state.
        if (code.isBlank()) {
            _state.update { it.copy(error = AppError.Install.CodeExpired) }
            return
        }
        // Set before launch so the guard above and setCode see the request as in flight at once.
        _state.update { it.copy(isWorking = true, error = null) }
        viewModelScope.launch {
            repository.redeem(
                rawCode = code,
                deviceId = deviceInfo.deviceId,
                deviceName = nameForServer,
            )
                .onSuccess {
                    _state.update { it.copy(isWorking = false) }
                    // isWorking is cleared before the callback runs, so the callback sees a
                    // settled state.
                    onSuccess()
                }
                .onFailure { t -> _state.update { it.copy(isWorking = false, error = t.toAppError()) } }
        }
    }

    private companion object {
        const val DEVICE_NAME_MAX_LENGTH = 64
    }
}
