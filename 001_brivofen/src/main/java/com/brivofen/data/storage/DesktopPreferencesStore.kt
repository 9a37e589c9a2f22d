package com.brivofen.data.storage

import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopAppPaths

import java.io.File
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject

/**
 * A [PreferencesStore] kept in one JSON file: an object of key to string or boolean.
 *
 * The whole file is read once when the store is created and held in memory; every write replaces
 * the file atomically, so a crash leaves either the old or the new content.
 */
class DesktopPreferencesStore(private val file: File) : PreferencesStore {

    private val values = MutableStateFlow(load())
    private val writeLock = Mutex()

    override fun booleanFlow(key: String, default: Boolean): Flow<Boolean> =
        values.map { it[key]?.booleanOrNull ?: default }.distinctUntilChanged()

    override fun stringFlow(key: String): Flow<String?> =
        values.map { it[key]?.takeIf(JsonPrimitive::isString)?.contentOrNull }.distinctUntilChanged()

    override fun getBoolean(key: String, default: Boolean): Boolean = values.value[key]?.booleanOrNull ?: default

    override fun getString(key: String): String? = values.value[key]?.takeIf(JsonPrimitive::isString)?.contentOrNull

    override suspend fun putBoolean(key: String, value: Boolean) = put(key, JsonPrimitive(value))

    override suspend fun putString(key: String, value: String) = put(key, JsonPrimitive(value))

    private suspend fun put(key: String, value: JsonPrimitive) {
        writeLock.withLock {
            val next = values.value + (key to value)
            // The file is written first, so the flows only show a value that is on disk.
            withContext(Dispatchers.IO) { file.writeFileAtomically(JsonObject(next).toString()) }
            values.value = next
        }
    }

    private fun load(): Map<String, JsonPrimitive> {
        if (!file.isFile) return emptyMap()
        // An unreadable file starts the store empty; the next write replaces it.
        return runCatching {
            Json.parseToJsonElement(file.readText()).jsonObject
                .mapNotNull { (key, value) -> (value as? JsonPrimitive)?.let { key to it } }
                .toMap()
        }.onFailure { UiLog.w("DesktopPreferencesStore: ${file.name} is unreadable (${it.message}) — starting empty") }
            .getOrDefault(emptyMap())
    }

    companion object {
        private const val DIR = "preferences"
        private val stores = ConcurrentHashMap<String, DesktopPreferencesStore>()

        /**
         * The process-wide store named [name], kept in `<app data>/preferences/<name>.json`. Every
         * caller asking for the same name gets the same instance, so they see each other's writes.
         */
        fun shared(name: String): DesktopPreferencesStore =
            stores.computeIfAbsent(name) { DesktopPreferencesStore(File(DesktopAppPaths.subdir(DIR), "$it.json")) }
    }
}
