/*
 * On effect disposal, passes null to whichever camera-control callback the State holds at that
 * moment.
 */
package com.brivofen.ui.map

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.State

class CameraControlDisposable(private val currentState: State<(MapCameraControl?) -> Unit>) : DisposableEffectResult {
    override fun dispose() {
        currentState.value.invoke(null)
    }
}
