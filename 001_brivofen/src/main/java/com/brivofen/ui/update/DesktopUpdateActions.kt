package com.brivofen.ui.update

/** User-action callbacks passed down to the banner. */
class DesktopUpdateActions(
    val update: () -> Unit,
    val cancel: () -> Unit,
    val restart: () -> Unit,
    val later: () -> Unit,
    /** Close the failure banner (dismiss it). */
    val closeFailure: () -> Unit,
)
