/*
 * Push messaging types. Desktop has no push service (its graph has `push = null` and no
 * registration sink), so only the notification-permission prompt's store does work here.
 */
package com.brivofen.data.push

import com.brivofen.data.storage.PreferencesStore

/** Where a tapped push leads. */
enum class PushDestination { HOME, SUBSCRIPTION, ACCOUNT_SECURITY, DEVICES, REFERRALS }

/** The platform's notification permission. */
enum class PushPermission { NOT_DETERMINED, DENIED, AUTHORIZED, PROVISIONAL }

/** Why a push registration sync runs. */
enum class PushSyncTrigger { FOREGROUND, PERMISSION_CHANGED }

/** Keeps the device's push registration in step with the account and the permission. */
interface PushRegistrar {
    suspend fun syncIfNeeded(trigger: PushSyncTrigger)
}

/** Receives the session's end, to withdraw the device's push registration. */
interface PushRegistrationSink {
    suspend fun unregister()
}

/** Remembers that the notification-permission prompt was dealt with, so it shows once. */
class NotificationPromptStore(private val store: PreferencesStore) {
    fun isHandled(): Boolean = store.getBoolean(KEY_HANDLED, false)

    suspend fun markHandled() = store.putBoolean(KEY_HANDLED, true)

    private companion object {
        const val KEY_HANDLED = "notification_prompt_handled"
    }
}
