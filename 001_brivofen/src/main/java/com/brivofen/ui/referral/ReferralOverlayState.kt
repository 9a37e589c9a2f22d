/*
 * Keeps the referral screen's open dialog and intro-offered flag in Compose state, so writes
 * recompose readers, and the companion Saver packs both into a list for saveable restore.
 */
package com.brivofen.ui.referral

import androidx.compose.runtime.Stable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue

/**
 * The screen-level overlay state: which dialog is open + whether the giver-intro card has
 * been offered. Saveable across process death.
 */
@Stable
internal class ReferralOverlayState(
    dialog: ReferralDialog,
    introOffered: Boolean,
) {
    var dialog: ReferralDialog by mutableStateOf(dialog)
    var introOffered: Boolean by mutableStateOf(introOffered)

    /**
     * Resets only the dialog; introOffered keeps its value.
     */
    fun close() {
        dialog = ReferralDialog.NONE
    }

    companion object {
        /**
         * Restore depends on save's order: index 0 is the enum name read back by valueOf, which
         * throws if no constant matches; index 1 is the Boolean.
         */
        val Saver: Saver<ReferralOverlayState, Any> = listSaver(
            save = { listOf(it.dialog.name, it.introOffered) },
            restore = { saved ->
                ReferralOverlayState(
                    dialog = ReferralDialog.valueOf(saved[0] as String),
                    introOffered = saved[1] as Boolean,
                )
            },
        )
    }
}
