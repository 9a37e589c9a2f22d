package com.brivofen.data.trial

import com.brivofen.data.storage.PreferencesStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Which trial end (in epoch seconds, which names the trial) already got its "trial ending" notice,
 * and for which ended trial the "trial ended" card was closed, so neither comes back.
 */
class TrialNoticeStore(private val store: PreferencesStore) {

    fun endingShownFor(): Long? = store.getString(KEY_ENDING_SHOWN)?.toLongOrNull()

    suspend fun markEndingShown(endEpochSeconds: Long) = store.putString(KEY_ENDING_SHOWN, endEpochSeconds.toString())

    val endedClosedFor: Flow<Long?> = store.stringFlow(KEY_ENDED_CLOSED).map { it?.toLongOrNull() }

    suspend fun markEndedClosed(endEpochSeconds: Long) = store.putString(KEY_ENDED_CLOSED, endEpochSeconds.toString())

    private companion object {
        const val KEY_ENDING_SHOWN = "trial_ending_notice_shown_for"
        const val KEY_ENDED_CLOSED = "trial_ended_card_closed_for"
    }
}
