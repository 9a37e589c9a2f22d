package com.brivofen.ui.whitelist

import androidx.compose.runtime.Stable

/**
 * The sheet's action callbacks, bundled into a single parameter.
 * [onReopenPayment] is nullable.
 */
@Stable
internal class WhitelistPacksSheetActions(
    val onSelect: (String) -> Unit,
    val onPay: () -> Unit,
    val onReopenPayment: (() -> Unit)?,
    val onCheckPayment: () -> Unit,
    val onAbandon: () -> Unit,
    val onDismissResult: () -> Unit,
)
