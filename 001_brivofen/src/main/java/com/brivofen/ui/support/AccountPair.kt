package com.brivofen.ui.support

import com.brivofen.data.auth.UserInfo

/** Pairs the current user with the paired flag so both can be logged together. */
private suspend fun accountPair(
    user: UserInfo?,
    scoped: Boolean,
): Pair<UserInfo?, Boolean> = user to scoped
