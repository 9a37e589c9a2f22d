package com.brivofen.ui.support

/** Which support dialog is shown, if any. */
internal enum class SupportDialog { NONE, EMAIL, TELEGRAM, TV_CONTACT, LOG_INFO }
