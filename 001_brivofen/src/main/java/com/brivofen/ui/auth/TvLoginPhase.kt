package com.brivofen.ui.auth

import com.brivofen.core.error.AppError
import com.brivofen.data.deviceauth.DeviceAuthDeviceLimit

/**
 * Sealed: exhaustive when-expressions over phases must be updated whenever a phase is added.
 */
sealed interface TvLoginPhase {
    data object Minting : TvLoginPhase

    data class AwaitingApproval(
        val userCode: String,
        val matchCode: String,
        val verificationUri: String,
        val qrPayload: String,
        /** Seconds left before the code expires. */
        val secondsRemaining: Long,
        /** True when the screen is shown while offline. */
        val isOffline: Boolean,
    ) : TvLoginPhase

    data object Denied : TvLoginPhase

    data class MintFailed(
        val error: AppError,
        /** True while the mint is being retried automatically. */
        val isAutoRetrying: Boolean,
    ) : TvLoginPhase

    /**
     * Either field may be null; success does not depend on having them.
     */
    data class Success(
        val emailMasked: String?,
        val deviceLimit: DeviceAuthDeviceLimit?,
    ) : TvLoginPhase
}
