/*
 * When its Compose effect is disposed, clears the background-tap callback, if a controller exists.
 */
package com.brivofen.ui.map

import androidx.compose.runtime.DisposableEffectResult

class BackgroundTapReturnDisposable(private val contentController: MapContentController?) : DisposableEffectResult {
    override fun dispose() {
        contentController?.onBackgroundTap = null
    }
}
