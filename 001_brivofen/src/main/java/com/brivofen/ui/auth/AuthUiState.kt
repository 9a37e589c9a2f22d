/*
 * Immutable state snapshot where general loading and error are kept apart from the
 * account-deletion flag and its error.
 */
package com.brivofen.ui.auth

import com.brivofen.data.auth.UserInfo

data class AuthUiState(
    val isLoading: Boolean = false,
    val isLoggedIn: Boolean = false,
    val currentUser: UserInfo? = null,
    val error: String? = null,
    val isDeletingAccount: Boolean = false,
    val deleteAccountError: String? = null
)
