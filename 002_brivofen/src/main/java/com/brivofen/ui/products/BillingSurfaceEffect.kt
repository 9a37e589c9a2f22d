package com.brivofen.ui.products

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import com.brivofen.ui.notices.LocalInAppNoticeCenter

/**
 * Пока этот composable в композиции, сообщает центру уведомлений, что экран оплаты показан,
 * а при уходе из композиции — что скрыт. Без центра уведомлений ничего не делает.
 */
@Composable
internal fun BillingSurfaceEffect() {
    val center = LocalInAppNoticeCenter.current
    // Keyed on the center: if it changes, the old one is told hidden before the new one is told
    // shown.
    DisposableEffect(center) {
        center?.billingSurfaceShown()
        onDispose {
            center?.billingSurfaceHidden()
        }
    }
}
