package com.brivofen.ui.products

import androidx.compose.runtime.DisposableEffectResult

import com.brivofen.ui.notices.InAppNoticeCenter

// Tells the notice center that the billing surface has left composition.
internal class PaywallScreenDisposer(
    private val noticeCenter: InAppNoticeCenter?,
) : DisposableEffectResult {
    /**
     * With no notice center this does nothing.
     */
    override fun dispose() {
        noticeCenter?.billingSurfaceHidden()
    }
}
