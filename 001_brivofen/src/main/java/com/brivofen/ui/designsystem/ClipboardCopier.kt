package com.brivofen.ui.designsystem

import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * Drives one tap-to-copy row: [copy] writes to the clipboard and flips [copied]
 * true; [rememberClipboardCopier] flips it false again [COPIED_LABEL_MS] later.
 *
 * The flag is readable anywhere but written only inside the module.
 */
@Stable
class ClipboardCopier internal constructor(
    private val writeToClipboard: (String) -> Unit,
) {
    /**
     * Compose state, so readers recompose when it flips.
     */
    var copied by mutableStateOf(false)
        internal set

    fun copy(text: String) {
        // Written before the flag, so a throwing write leaves copied unchanged.
        writeToClipboard(text)
        copied = true
    }
}
