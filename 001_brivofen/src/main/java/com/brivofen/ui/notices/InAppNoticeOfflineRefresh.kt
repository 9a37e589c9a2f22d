package com.brivofen.ui.notices

import androidx.compose.runtime.MutableState
import com.brivofen.data.workingset.WorkingSetRepository
import org.jetbrains.compose.resources.StringResource

/**
 * Runs one manual offline-access refresh, publishes the resulting outcome message and then clears
 * the refreshing flag.
 */
internal suspend fun runOfflineRefresh(
    repository: WorkingSetRepository,
    outcomeMessage: MutableState<StringResource?>,
    refreshing: MutableState<Boolean>,
) {
    val messageRes = refreshOfflineAccess(repository)
    outcomeMessage.value = messageRes
    // Cleared only after the message is published. If refreshOfflineAccess throws, neither line
    // runs and refreshing stays true.
    refreshing.value = false
}
