package com.brivofen.ui.support

/** The log viewer's own chrome: leaving it and the actions that hand the log out. */
class SupportLogActions(
    val onBack: () -> Unit,
    val onShare: (() -> Unit)?,
    val onSave: (() -> Unit)?,
)
