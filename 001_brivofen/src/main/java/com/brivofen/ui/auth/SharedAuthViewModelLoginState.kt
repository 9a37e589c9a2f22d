package com.brivofen.ui.auth

import com.brivofen.data.auth.UserInfo

// Pairs the login flag with the current user.
private suspend fun startExchange(loggedIn: Boolean, user: UserInfo): Pair<Boolean, UserInfo> {
    // The flag comes first and the user second.
    return loggedIn to user
}
