package com.brivofen.ui.platform

/** Which web authentication flow to start. */
enum class WebAuthMode {
    /**
     * Chooses which flow WebAuthLauncher.launch starts.
     */
    LOGIN,

    SIGNUP
}
