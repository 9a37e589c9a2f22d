@file:JvmName("InAppNoticeCenterKt")

package com.brivofen.ui.notices

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Only the relative order matters. show compares with a strict greater-than, so sticky notices
 * defer PaymentSuccess, while notices of the same tier replace each other.
 */
private const val PRIORITY_TRANSIENT: Int = 0 // PaymentSuccess.
private const val PRIORITY_STICKY: Int = 1 // SubscriptionExpiry / OfflineAccessExpired — never displaced by a success banner.

/** Sticky banners outrank the transient payment-success confirmation. */
internal val InAppNotice.priority: Int
    get() = when (this) {
        is InAppNotice.SubscriptionExpiry -> PRIORITY_STICKY
        is InAppNotice.OfflineAccessExpired -> PRIORITY_STICKY
        is InAppNotice.PaymentSuccess -> PRIORITY_TRANSIENT
    }

/**
 * Provides the process-wide [InAppNoticeCenter]; null when none is provided.
 */
val LocalInAppNoticeCenter: ProvidableCompositionLocal<InAppNoticeCenter?> = staticCompositionLocalOf<InAppNoticeCenter?> { null }
