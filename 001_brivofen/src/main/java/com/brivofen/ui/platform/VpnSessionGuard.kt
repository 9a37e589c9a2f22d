package com.brivofen.ui.platform

import com.brivofen.ui.util.UiLog
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Disconnect the tunnel when the session ends.
 *
 * A logged-out emission is acted on only after a login was observed,
 * so logged-out states before any login never tear the tunnel down.
 */
fun disconnectTunnelWhenSessionEnds(
    scope: CoroutineScope,
    sessionLifecycle: Flow<Boolean>,
    controller: () -> VpnController
) {
    scope.launch {
        var sessionSeen = false
        sessionLifecycle.collect { loggedIn ->
            if (loggedIn) {
                sessionSeen = true
                return@collect
            }
            if (!sessionSeen) return@collect
            // Cleared after acting, so repeated logged-out emissions without a new login
            // disconnect once only.
            sessionSeen = false
            try {
                withContext(Dispatchers.Main) {
                    UiLog.d("Session ended — stopping the tunnel")
                    // The controller is fetched at each session end, not captured when collection
                    // starts.
                    controller().disconnectForSessionEnd()
                }
            } catch (e: CancellationException) {
                // Rethrown so cancelling the scope ends collection instead of being logged as a
                // failed disconnect.
                throw e
            } catch (e: Exception) {
                UiLog.e(e, "Disconnect on session end failed")
            }
        }
    }
}
