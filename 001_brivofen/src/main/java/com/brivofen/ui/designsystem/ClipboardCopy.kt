package com.brivofen.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.delay

/** How long the "Copied" / "Скопировано" label shows before the copy icon returns. */
const val COPIED_LABEL_MS = 2_000L

/** Tap-to-copy plumbing shared by every copy surface. */
@Composable
fun rememberClipboardCopier(): ClipboardCopier {
    val clipboardManager = LocalClipboardManager.current
    // Keyed on the clipboard manager, so a new manager gives a new copier with copied reset to
    // false.
    val copier = remember(clipboardManager) {
        ClipboardCopier { text -> clipboardManager.setText(AnnotatedString(text)) }
    }
    // Keyed on copied itself. Setting true while it is already true changes nothing, so the label
    // clears 2 s after the first copy, not the last.
    LaunchedEffect(copier.copied) {
        if (copier.copied) {
            delay(COPIED_LABEL_MS)
            copier.copied = false
        }
    }
    return copier
}
