/*
 * Ranks notices so InAppNoticeCenter can decide which one keeps the screen, and exposes the center
 * to composables.
 */
@file:JvmName("InAppNoticeCenterKt")

package com.brivofen.ui.notices

import androidx.compose.runtime.staticCompositionLocalOf

private const val PRIORITY_PROGRESS = -1
private const val PRIORITY_TRANSIENT = 0
private const val PRIORITY_STICKY = 1

/** Urgency order of notices; a higher value keeps its slot against a lower one. */
internal val InAppNotice.priority: Int
    get() = when (this) {
        // This rank is below every other, so a visible progress notice yields to any other notice,
        // and it never displaces one that is already showing.
        InAppNotice.PaymentChecking -> PRIORITY_PROGRESS
        is InAppNotice.PaymentSuccess -> PRIORITY_TRANSIENT
        is InAppNotice.SubscriptionExpiry,
        InAppNotice.OfflineAccessExpired,
        is InAppNotice.TrialEnding,
        is InAppNotice.TrialEnded -> PRIORITY_STICKY
    }

/** Provides the [InAppNoticeCenter] to composables; null when none is provided. */
val LocalInAppNoticeCenter = staticCompositionLocalOf<InAppNoticeCenter?> { null }
