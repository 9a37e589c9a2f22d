@file:JvmName("WebAuthLauncherKt")

package com.brivofen.ui.platform

import com.brivofen.data.auth.AccountType
import com.brivofen.data.auth.AuthRepository

/**
 * Persists directly received tokens as a regular account and verifies them by
 * loading the user profile before reporting success.
 */
suspend fun AuthRepository.persistDirectTokenAndVerify(
    accessToken: String,
    userId: String?
): WebAuthResult {
    saveDirectTokens(
        accessToken = accessToken,
        userId = userId,
        accountType = AccountType.REGULAR
    ).onFailure {
        // Non-local return from the inline onFailure, so no profile load is tried after a failed
        // save.
        return WebAuthResult.Error("save_error", it.message)
    }
    return getUserProfile().fold(
        onSuccess = { WebAuthResult.TokenSuccess(accessToken, userId) },
        onFailure = { WebAuthResult.Error("invalid_tokens", "Token validation failed") }
    )
}
