/*
 * Tears down map resources when its Compose effect is disposed.
 */
package com.brivofen.ui.map

import androidx.compose.runtime.DisposableEffectResult
import com.brivofen.ui.map.adapter.NativeMapAdapter

class MapCleanupDisposable(
    private val contentController: MapContentController?,
    private val adapter: NativeMapAdapter?,
) : DisposableEffectResult {
    override fun dispose() {
        // Controller cleanup runs before the adapter is released, and a null one is skipped.
        contentController?.cleanup()
        adapter?.release()
    }
}
