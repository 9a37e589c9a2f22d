/*
 * On effect disposal, passes null to whichever hit-tester callback the State holds at that moment.
 */
package com.brivofen.ui.map

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class HitTesterDisposable(private val currentState: State<(MapHitTester?) -> Unit>) : DisposableEffectResult {
    override fun dispose() {
        currentState.value.invoke(null)
    }
}
