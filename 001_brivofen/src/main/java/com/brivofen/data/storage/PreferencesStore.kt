package com.brivofen.data.storage

import kotlinx.coroutines.flow.Flow

/**
 * A named set of small persisted values (settings, flags, cached strings), read as flows that emit
 * the current value at once and again on every change.
 *
 * Reads never touch the disk; writes suspend until the value is stored.
 */
interface PreferencesStore {

    /** The boolean under [key], or [default] while none is stored. */
    fun booleanFlow(key: String, default: Boolean): Flow<Boolean>

    /** The string under [key], or null while none is stored. */
    fun stringFlow(key: String): Flow<String?>

    /** The boolean under [key] right now, or [default]. */
    fun getBoolean(key: String, default: Boolean): Boolean

    /** The string under [key] right now, or null. */
    fun getString(key: String): String?

    suspend fun putBoolean(key: String, value: Boolean)

    suspend fun putString(key: String, value: String)
}
