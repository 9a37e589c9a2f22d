/*
 * Runs a one-time notification invitation. On creation it shows the prompt only when a persisted
 * handled flag is unset and permission is undecided or denied. Enable and dismiss pass through a
 * busy guard, save the handled flag, then reset the state to hidden. Enable also asks for
 * permission or opens settings, then starts a push sync. A failure keeps the prompt visible with
 * an error flag so the user can retry.
 */
package com.brivofen.ui.push

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brivofen.data.push.NotificationPromptStore
import com.brivofen.data.push.PushPermission
import com.brivofen.data.push.PushRegistrar
import com.brivofen.data.push.PushSyncTrigger
import com.brivofen.ui.platform.NotificationPermissionGate
import com.brivofen.ui.util.UiLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class NotificationPermissionPromptViewModel(
    private val gate: NotificationPermissionGate,
    private val store: NotificationPromptStore,
    private val registrar: PushRegistrar?,
    private val appScope: CoroutineScope,
) : ViewModel() {
    private val mutableState = MutableStateFlow(NotificationPromptState())
    val state: StateFlow<NotificationPromptState> = mutableState.asStateFlow()

    init {
        viewModelScope.launch {
            // Once handled, the prompt is not shown again.
            if (store.isHandled()) return@launch
            when (gate.current()) {
                PushPermission.AUTHORIZED,
                PushPermission.PROVISIONAL -> store.markHandled()
                PushPermission.NOT_DETERMINED,
                PushPermission.DENIED -> mutableState.update { it.copy(visible = true) }
            }
        }
    }

    fun enable() {
        if (!beginAction()) return
        viewModelScope.launch {
            try {
                // Saved before acting on the permission, so a later failure in this block still
                // leaves the prompt handled.
                store.markHandled()
                when (gate.current()) {
                    PushPermission.NOT_DETERMINED -> gate.requestIfNeeded()
                    PushPermission.DENIED -> gate.openSettings()
                    PushPermission.AUTHORIZED,
                    PushPermission.PROVISIONAL -> Unit
                }
                mutableState.value = NotificationPromptState()
                // The sync is launched in the app-wide scope, so it is not tied to this view
                // model's scope; a null registrar skips it.
                appScope.launch {
                    registrar?.syncIfNeeded(PushSyncTrigger.PERMISSION_CHANGED)
                }
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                UiLog.e(error, "Could not enable notifications")
                // Clearing requesting lets another tap retry while the prompt stays visible.
                mutableState.update { it.copy(requesting = false, hasError = true) }
            }
        }
    }

    fun dismiss() {
        if (!beginAction()) return
        viewModelScope.launch {
            try {
                store.markHandled()
                mutableState.value = NotificationPromptState()
            } catch (cancellation: CancellationException) {
                throw cancellation
            } catch (error: Exception) {
                UiLog.e(error, "Could not save notification invitation choice")
                mutableState.update { it.copy(requesting = false, hasError = true) }
            }
        }
    }

    // Marks the prompt as busy; returns false when it is hidden or already busy.
    private fun beginAction(): Boolean {
        val current = mutableState.value
        // A second tap while an action is running returns here without starting another coroutine.
        if (!current.visible || current.requesting) return false
        mutableState.update { it.copy(requesting = true, hasError = false) }
        return true
    }
}
