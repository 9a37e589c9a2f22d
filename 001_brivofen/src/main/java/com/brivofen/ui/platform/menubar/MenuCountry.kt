package com.brivofen.ui.platform.menubar

/** One country as exposed by the dropdown's region menu. */
internal class MenuCountry(val key: String, val label: String, val serverIds: Set<String>)
