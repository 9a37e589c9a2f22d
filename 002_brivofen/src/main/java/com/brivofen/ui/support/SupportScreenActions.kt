/*
 * Bundles the support screen's callbacks, including the log section's own action set.
 */
package com.brivofen.ui.support

class SupportScreenActions(
    val onBack: () -> Unit,
    val log: SupportLogSectionActions,
    val onEmail: () -> Unit,
    val onTelegram: () -> Unit,
    val onSupportedDevices: () -> Unit,
)
