package com.brivofen.ui.settings

import androidx.compose.runtime.MutableState
import com.brivofen.ui.designsystem.ClipboardCopier

// Copies the already revealed number, or fetches it first; does nothing if none is available.
internal suspend fun copyAccountNumber(
    revealAccountNumber: suspend () -> String?,
    copier: ClipboardCopier,
    revealedNumber: MutableState<String?>,
) {
    // A cached number skips the fetch; if the fetch yields null, nothing is copied.
    val full = revealedNumber.value ?: revealAccountNumber() ?: return
    copier.copy(full)
}
