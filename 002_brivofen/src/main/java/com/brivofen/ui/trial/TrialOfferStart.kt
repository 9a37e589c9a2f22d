package com.brivofen.ui.trial

import androidx.compose.runtime.State

import com.brivofen.data.trial.TrialRepository

/** Starts the trial through the offer's press, then calls the latest onStarted callback. */
internal suspend fun startTrialOffer(
    offer: TrialOfferModel,
    repository: TrialRepository,
    currentOnStarted: State<() -> Unit>,
) {
    // Reads currentOnStarted only after a successful start, so the newest callback runs.
    offer.press.start(repository) { currentOnStarted.value.invoke() }
}
