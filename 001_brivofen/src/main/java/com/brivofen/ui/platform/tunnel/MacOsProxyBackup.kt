package com.brivofen.ui.platform.tunnel

import com.brivofen.data.storage.writeFileAtomically
import java.io.File
import kotlinx.serialization.json.Json

/**
 * Reads and writes the proxy backup file.
 */
internal object MacOsProxyBackup {

    /** Format version of the backup file. */
    const val SCHEMA = 1

    /**
     * Unknown keys are skipped, so a file with extra fields still decodes instead of counting as
     * corrupt.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** A readable, decodable backup, or `null` for one we must not trust. */
    fun read(file: File): MacProxyBackup? =
        runCatching { json.decodeFromString(MacProxyBackup.serializer(), file.readText()) }
            .getOrNull()

    /**
     * True when the file is present but yields no backup.
     */
    fun corrupt(file: File): Boolean =
        file.isFile && read(file) == null

    /**
     * The same json instance encodes here and decodes in read(), so a written backup reads back.
     */
    fun write(file: File, backup: MacProxyBackup) =
        file.writeFileAtomically(json.encodeToString(MacProxyBackup.serializer(), backup))
}
