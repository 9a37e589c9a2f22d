package com.brivofen.ui.install

import com.brivofen.core.error.AppError

/**
 * What the Redeem Router screen shows.
 *
 * @param rawCode  what the user has typed.
 * @param deviceName the name the device is redeemed under.
 * @param error the failure, if redeeming was attempted and did not succeed.
 */
data class RedeemUiState(
    val rawCode: String = "",
    val deviceName: String = "",
    val isWorking: Boolean = false,
    val error: AppError? = null,
)
