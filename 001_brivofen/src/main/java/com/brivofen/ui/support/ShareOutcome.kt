package com.brivofen.ui.support

/** What an outbound-diagnostics share resolved to. */
sealed interface ShareOutcome {
    /** The share/open hand-off succeeded. */
    data object Opened : ShareOutcome

    /** The report was saved to [location]. */
    data class Saved(val location: String) : ShareOutcome

    /** The report was saved to [location] for the user to attach by hand. */
    data class SavedForManualAttach(val location: String) : ShareOutcome

    /** The user dismissed the picker. */
    data object Cancelled : ShareOutcome

    /** No share target is available. */
    data object Unavailable : ShareOutcome

    /** The hand-off itself failed, for [reason]. */
    data class Failed(val reason: String) : ShareOutcome
}
