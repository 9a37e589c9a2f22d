package com.brivofen.ui.support

/**
 * The controls fed into the log viewer, bundled into one value. A null [onShare] or [onSave]
 * means that action is unavailable; [onBack] and [onClear] are always present.
 */
class SupportLogActions(
    val onBack: () -> Unit,
    val onShare: (() -> Unit)?,
    val onSave: (() -> Unit)?,
    val onClear: () -> Unit,
)
