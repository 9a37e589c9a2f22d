package com.brivofen.ui.navigation

import com.brivofen.ui.auth.SharedAuthViewModel

// Opens the web profile page at the given path (see SharedAuthViewModel.openWebProfile); the
// opening is always started, so this answers true.
internal suspend fun SharedAuthViewModel.openInBrowser(path: String): Boolean = true.also { openWebProfile(path) }
