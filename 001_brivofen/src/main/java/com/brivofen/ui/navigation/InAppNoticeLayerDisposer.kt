/*
 * Cleanup for a DisposableEffect: when the effect leaves composition or restarts, it tells the
 * notice center the billing surface is hidden, but only if a paywall was requested.
 */
package com.brivofen.ui.navigation

import androidx.compose.runtime.DisposableEffectResult

import com.brivofen.ui.notices.InAppNoticeCenter

private class InAppNoticeLayerDisposer(
    private val paywallRequested: Boolean,
    private val center: InAppNoticeCenter,
) : DisposableEffectResult {
    override fun dispose() {
        if (paywallRequested) center.billingSurfaceHidden()
    }
}
