package com.brivofen.ui.install

import com.brivofen.core.error.AppError

/** UI state for the install-code redeem screen. */
data class RedeemUiState(
    val rawCode: String = "",
    val isWorking: Boolean = false,
    val error: AppError? = null,
)
