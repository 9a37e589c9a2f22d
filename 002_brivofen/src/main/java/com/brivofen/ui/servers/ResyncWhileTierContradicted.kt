/*
 * When flagged as contradicted, it waits twenty seconds, then re-syncs the server catalogue every
 * five minutes.
 */
package com.brivofen.ui.servers

import com.brivofen.ui.util.UiLog
import kotlinx.coroutines.delay

internal suspend fun ServersViewModel.resyncWhileTierContradicted(contradicted: Boolean) {
    if (!contradicted) return
    delay(20_000L)
    // Loops until the coroutine is cancelled, which each delay call observes.
    while (true) {
        UiLog.d("Servers: every premium row is locked under a premium tier → re-syncing the catalogue")
        serverRepository.syncServers()
        delay(5L * 60L * 1_000L)
    }
}
