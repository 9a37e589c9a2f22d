package com.brivofen.ui.support

import androidx.compose.runtime.Composable

/** Host platform flag plus the platform-owned slot and callbacks the support section delegates to.
 *  `updateRow` is itself `@Composable`; a null entry is not offered on that host. */
class SupportHostSlots(
    val isTv: Boolean,
    val onRateApp: (() -> Unit)?,
    val updateRow: (@Composable () -> Unit)?,
    val onOpenProcessLogs: (() -> Unit)?,
)
