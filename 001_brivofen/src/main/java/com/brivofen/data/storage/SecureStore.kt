package com.brivofen.data.storage

import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopAppPaths

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Storage for secrets: tokens, keys and other values that must not sit in the plain preferences.
 * Calls block on file I/O, so callers run them on their I/O dispatcher.
 */
interface SecureStore {
    fun getString(key: String): String?

    fun putString(key: String, value: String)

    fun remove(key: String)
}

/** The desktop [SecureStore]: a file in `<app data>/secure` that only the user's account can read. */
fun createDesktopSecureStore(): SecureStore = FileSecureStore(DesktopAppPaths.subdir("secure"))

/**
 * A [SecureStore] kept as one JSON file in [dir]. The folder is made owner-only (`rwx------`) and
 * the file is written owner-only (`rw-------`) where the file system has POSIX permissions.
 */
class FileSecureStore(private val dir: File) : SecureStore {

    private val file = File(dir, FILE_NAME)
    private val values: MutableMap<String, String> = load()

    @Synchronized
    override fun getString(key: String): String? = values[key]

    @Synchronized
    override fun putString(key: String, value: String) {
        if (values[key] == value) return
        values[key] = value
        save()
    }

    @Synchronized
    override fun remove(key: String) {
        if (values.remove(key) != null) save()
    }

    private fun save() {
        dir.mkdirs()
        runCatching { Files.setPosixFilePermissions(dir.toPath(), OWNER_ONLY_DIR) }
        file.writeFileAtomically(JsonObject(values.mapValues { JsonPrimitive(it.value) }).toString())
    }

    private fun load(): MutableMap<String, String> {
        if (!file.isFile) return mutableMapOf()
        return runCatching {
            Json.parseToJsonElement(file.readText()).jsonObject
                .mapNotNull { (key, value) -> value.jsonPrimitive.contentOrNull?.let { key to it } }
                .toMap(mutableMapOf())
        }.onFailure { UiLog.w("FileSecureStore: the store is unreadable (${it.message}) — starting empty") }
            .getOrDefault(mutableMapOf())
    }

    private companion object {
        const val FILE_NAME = "secrets.json"
        val OWNER_ONLY_DIR = PosixFilePermissions.fromString("rwx------")
    }
}
