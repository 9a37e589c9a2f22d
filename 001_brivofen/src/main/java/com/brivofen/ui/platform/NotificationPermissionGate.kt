package com.brivofen.ui.platform

import com.brivofen.data.push.PushPermission

/**
 * Platform access to notification permission; every call suspends, so callers need a coroutine.
 */
interface NotificationPermissionGate {
    /** Current notification permission status. */
    suspend fun current(): PushPermission

    /** Prompts for the notification permission if needed and returns the resulting status. */
    suspend fun requestIfNeeded(): PushPermission

    /** Opens the OS settings for the notification permission. */
    suspend fun openSettings()
}
