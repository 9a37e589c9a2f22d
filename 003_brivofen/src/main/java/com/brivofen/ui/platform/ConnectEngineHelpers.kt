/*
 * Watches working-set state to call back when a held document is dropped, and runs geo-asset
 * extraction so that any failure other than cancellation is reported and replaced by a fallback
 * value.
 */
package com.brivofen.ui.platform

import com.brivofen.data.workingset.WorkingSetRepository
import com.brivofen.vpn.XrayGeoAssets
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map

/**
 * Invokes [onDropped] the moment the working set transitions FROM holding
 * a document back to empty, and only from that transition: an empty working
 * set before any document was ever held is not a drop, so the value emitted
 * on subscription does not fire [onDropped] on its own.
 */
suspend fun WorkingSetRepository.onDocumentDropped(onDropped: suspend () -> Unit) {
    var hadDocument = false
    // Comparing presence only means a swap from one document to another causes no emission; null,
    // A, B, null maps to false, true, false, so onDropped runs once.
    state.map { it.document != null }
        .distinctUntilChanged()
        .collect { hasDocument ->
            if (hasDocument) {
                hadDocument = true
            } else if (hadDocument) {
                // Resetting makes each later load-then-drop cycle fire again.
                hadDocument = false
                onDropped()
            }
        }
}

/**
 * Runs [extract] to stage the geo assets. Any failure other than
 * cancellation is reported through [onFailure] and degrades to assets with
 * an empty path that are marked unavailable, instead of propagating to the
 * caller. Cancellation is rethrown.
 */
suspend fun extractGeoAssetsOrDegraded(
    extract: suspend () -> XrayGeoAssets,
    onFailure: (Throwable) -> Unit,
): XrayGeoAssets = try {
    extract()
} catch (e: Throwable) {
    // Rethrowing keeps cancellation propagating to the caller's scope instead of being reported as
    // an extraction failure.
    if (e is CancellationException) throw e
    onFailure(e)
    XrayGeoAssets("", false)
}
