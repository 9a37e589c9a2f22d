package com.brivofen.ui.support

/**
 * The two screens the support page can show.
 */
private enum class SupportPage { MAIN, VIEWER }
