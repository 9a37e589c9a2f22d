package com.brivofen.ui.support

/** Which support dialog is open — at most one, so they can never stack. */
internal enum class SupportDialog { NONE, EMAIL, TELEGRAM, TV_CONTACT, LOG_INFO, CLEAR_LOG }
