/*
 * What the referral repository keeps between runs, in the account's preferences: the last
 * programme read (shown while offline), whether the intro was seen, and a code waiting to be
 * claimed once the user is signed in or the backend takes claims again.
 */
package com.brivofen.data.referral

import com.brivofen.data.storage.PreferencesStore
import com.brivofen.data.auth.ApiJson
import kotlinx.coroutines.flow.Flow

class ReferralSnapshotStore(private val store: PreferencesStore) {

    internal fun read(): ReferralProgramDto? =
        store.getString(KEY)?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { ApiJson.decodeFromString(ReferralProgramDto.serializer(), it) }.getOrNull() }

    internal suspend fun write(snapshot: ReferralProgramDto) =
        store.putString(KEY, ApiJson.encodeToString(ReferralProgramDto.serializer(), snapshot))

    suspend fun clear() = store.putString(KEY, "")

    private companion object {
        const val KEY = "referral_snapshot"
    }
}

class ReferralIntroStore(private val store: PreferencesStore) {

    val seen: Flow<Boolean> = store.booleanFlow(KEY, false)

    fun isSeen(): Boolean = store.getBoolean(KEY, false)

    suspend fun markSeen() = store.putBoolean(KEY, true)

    private companion object {
        const val KEY = "referral_intro_seen"
    }
}

class PendingReferralStore(private val store: PreferencesStore) {

    fun read(): ReferralIncomingCode? =
        store.getString(KEY)?.takeIf { it.isNotEmpty() }
            ?.let { runCatching { ApiJson.decodeFromString(ReferralIncomingCode.serializer(), it) }.getOrNull() }

    suspend fun save(code: ReferralIncomingCode) =
        store.putString(KEY, ApiJson.encodeToString(ReferralIncomingCode.serializer(), code))

    suspend fun clear() = store.putString(KEY, "")

    private companion object {
        const val KEY = "referral_pending_code"
    }
}
