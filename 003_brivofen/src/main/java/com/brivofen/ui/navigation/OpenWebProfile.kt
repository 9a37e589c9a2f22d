package com.brivofen.ui.navigation

import com.brivofen.ui.auth.SharedAuthViewModel

// Opens the web profile page at the given path in the browser, for the "ios" platform.
internal suspend fun SharedAuthViewModel.openInBrowser(path: String): Boolean = openWebProfileInBrowser(path, "ios")
