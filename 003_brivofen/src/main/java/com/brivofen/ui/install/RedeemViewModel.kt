/*
 * Redeems an install code for this device: the screen feeds text through setCode, then redeem
 * calls the repository with that code and the device id and name read at construction. Both
 * methods share one RedeemUiState flow, and while isWorking is true setCode leaves state untouched
 * and redeem returns early, so the code sent cannot change mid-request.
 */
package com.brivofen.ui.install

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivofen.core.error.AppError
import com.brivofen.core.error.toAppError
import com.brivofen.data.auth.DeviceInfo
import com.brivofen.data.auth.DeviceInfoSource
import com.brivofen.data.install.InstallCodesRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Drives install-code redemption.
 */
class RedeemViewModel(
    private val repository: InstallCodesRepository,
    deviceInfoSource: DeviceInfoSource,
) : ViewModel() {

    // Read once when the ViewModel is created.
    private val deviceInfo: DeviceInfo = deviceInfoSource.current()

    private val _state = MutableStateFlow(RedeemUiState())
    val state: StateFlow<RedeemUiState> = _state.asStateFlow()

    /** Updates the in-progress [rawCode] and clears any prior error; ignored while a redemption runs. */
    fun setCode(rawCode: String) {
        // update retries the lambda if the state changed concurrently, so the isWorking check and
        // the copy always apply to the latest value together.
        _state.update {
            if (it.isWorking) it else it.copy(rawCode = rawCode, error = null)
        }
    }

    /** Attempts redemption; no-ops while busy. [onSuccess] runs after a successful redemption. */
    fun redeem(onSuccess: () -> Unit) {
        val snapshot = _state.value
        if (snapshot.isWorking) return
        val code = snapshot.rawCode
        if (code.isBlank()) {
            // Blank or whitespace-only input, such as "  ", never reaches the repository; it only
            // sets an error and leaves isWorking false.
            _state.update { it.copy(error = AppError.Install.CodeExpired) }
            return
        }

        // Set before launching, so a second tap arriving before the coroutine runs already sees
        // isWorking and returns at the check above.
        _state.update { it.copy(isWorking = true, error = null) }
        viewModelScope.launch {
            val result = repository.redeem(
                code = code,
                deviceId = deviceInfo.deviceId,
                deviceName = deviceInfo.deviceName,
            )
            // Both branches clear isWorking; the onSuccess callback runs only after that update,
            // and failures are mapped through toAppError into the state.
            result.fold(
                onSuccess = {
                    _state.update { cur -> cur.copy(isWorking = false) }
                    onSuccess()
                },
                onFailure = { e ->
                    _state.update { cur -> cur.copy(isWorking = false, error = e.toAppError()) }
                },
            )
        }
    }
}
