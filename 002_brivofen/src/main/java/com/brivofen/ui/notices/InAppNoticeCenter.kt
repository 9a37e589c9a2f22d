/*
 * Ranks each notice as transient or sticky. Also exposes a static composition local for the notice
 * center, which is null unless a provider sets it, so readers must handle its absence.
 */
package com.brivofen.ui.notices

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

private const val PRIORITY_TRANSIENT = 0
private const val PRIORITY_STICKY = 1

/**
 * The when covers the whole sealed interface, so a new notice type will not compile until it is
 * given a priority.
 */
private val InAppNotice.priority: Int
    get() =
        when (this) {
            is InAppNotice.PaymentSuccess -> PRIORITY_TRANSIENT
            is InAppNotice.TrialEnding -> PRIORITY_STICKY
            is InAppNotice.TrialEnded -> PRIORITY_STICKY
            InAppNotice.OfflineAccessExpired -> PRIORITY_STICKY
            is InAppNotice.SubscriptionExpiry -> PRIORITY_STICKY
        }

val LocalInAppNoticeCenter: ProvidableCompositionLocal<InAppNoticeCenter?> =
    staticCompositionLocalOf { null }
