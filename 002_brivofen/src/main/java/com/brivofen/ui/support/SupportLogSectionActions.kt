package com.brivofen.ui.support

/** The actions of the page's log controls. */
class SupportLogSectionActions(
    val onToggleLogging: (Boolean) -> Unit,
    val onViewLog: () -> Unit,
    val onClearLog: () -> Unit,
    val onExplainLog: () -> Unit,
)
