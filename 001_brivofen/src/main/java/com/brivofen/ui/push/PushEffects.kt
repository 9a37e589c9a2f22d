package com.brivofen.ui.push

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.brivofen.data.push.PushSyncTrigger
import com.brivofen.ui.di.UiGraph
import kotlinx.coroutines.launch

/**
 * Asks the push registrar to sync each time the lifecycle reaches ON_RESUME.
 * Does nothing when [graph] has no push wiring.
 */
@Composable
fun PushForegroundSyncEffect(graph: UiGraph) {
    // Without push wiring, nothing is remembered or observed.
    val registrar = graph.push?.registrar ?: return
    val scope = rememberCoroutineScope()
    // Kept across recompositions and keyed on scope and registrar, so the effect receives the same
    // callback each time.
    val onResume: () -> Unit = remember(scope, registrar) {
        { scope.launch { registrar.syncIfNeeded(PushSyncTrigger.FOREGROUND) } }
    }
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME, onEvent = onResume)
}
