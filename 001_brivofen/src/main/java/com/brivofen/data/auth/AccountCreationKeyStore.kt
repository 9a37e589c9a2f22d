package com.brivofen.data.auth

import com.brivofen.data.storage.PreferencesStore
import java.util.UUID

/**
 * The idempotency key of an account creation not yet completed. The backend answers a repeated
 * creation with the same key with the same account, so a retry after a lost answer or a restart
 * before the user saw the number does not leave a second, unseen account behind.
 */
class AccountCreationKeyStore(private val preferences: PreferencesStore) {

    /** The pending creation's key, made on first use. */
    suspend fun currentKey(): String =
        preferences.getString(KEY)?.takeIf { it.isNotEmpty() }
            ?: UUID.randomUUID().toString().also { preferences.putString(KEY, it) }

    /** The creation is complete; the next one gets a new key. */
    suspend fun clear() {
        preferences.putString(KEY, "")
    }

    private companion object {
        const val KEY = "account_creation_key"
    }
}
