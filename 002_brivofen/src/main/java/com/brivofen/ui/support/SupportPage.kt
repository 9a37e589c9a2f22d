package com.brivofen.ui.support

/** Which support page is showing. */
internal enum class SupportPage { MAIN, VIEWER, DEVICES }
