/*
 * Fetches the account number into observable Compose state.
 */
package com.brivofen.ui.settings

import androidx.compose.runtime.MutableState

internal suspend fun storeRevealedAccountNumber(
    revealAccountNumber: suspend () -> String?,
    revealedNumber: MutableState<String?>,
) {
    // A null result clears any stored number.
    revealedNumber.value = revealAccountNumber()
}
