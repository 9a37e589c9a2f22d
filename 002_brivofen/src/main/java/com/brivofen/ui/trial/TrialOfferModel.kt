package com.brivofen.ui.trial

/** Trial length, loading flag and press state of the trial offer. */
internal class TrialOfferModel(
    val days: Int?,
    val loading: Boolean,
    val press: TrialPress,
) {
    /**
     * True with no days and no message; loading does not count.
     */
    val isEmpty: Boolean
        get() = days == null && press.message == null
}
