package com.brivofen.ui.support

/** The actions of the page's log controls. */
internal class SupportLogSectionActions(
    val onToggleLogging: (Boolean) -> Unit,
    val onViewLog: () -> Unit,
    val onClearLog: () -> Unit,
    val onExplainLog: () -> Unit,
)
