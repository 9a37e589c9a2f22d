package com.brivofen.data.diagnostics

import com.brivofen.data.storage.writeFileAtomically

import java.io.File

import kotlinx.serialization.json.Json

/**
 * Keeps the diagnostic journal in [dir]: `journal.jsonl` with one JSON entry a line, a `disabled`
 * marker while the user has logging switched off, and the written reports in `exports/`.
 *
 * The journal is capped at [MAX_ENTRIES]; past it, the oldest quarter is dropped in one rewrite.
 */
class FileDiagnosticLogStorage(private val dir: File) {

    private val journalFile = File(dir, JOURNAL_FILE)
    private val disabledMarker = File(dir, DISABLED_MARKER)

    /** The stored entries, oldest first. A line that cannot be read (a write cut short) is skipped. */
    fun read(): List<DiagnosticEntry> {
        if (!journalFile.isFile) return emptyList()
        return journalFile.readLines()
            .mapNotNull { line -> runCatching { JSON.decodeFromString(DiagnosticEntry.serializer(), line) }.getOrNull() }
    }

    /**
     * Adds [entry] at the end and returns what the journal holds afterwards: [current] plus the
     * entry, shortened when the cap was passed.
     */
    fun append(current: List<DiagnosticEntry>, entry: DiagnosticEntry): List<DiagnosticEntry> {
        dir.mkdirs()
        val entries = current + entry
        if (entries.size <= MAX_ENTRIES) {
            journalFile.appendText(JSON.encodeToString(DiagnosticEntry.serializer(), entry) + "\n")
            return entries
        }
        val kept = entries.takeLast(MAX_ENTRIES - MAX_ENTRIES / 4)
        journalFile.writeFileAtomically(kept.joinToString("") { JSON.encodeToString(DiagnosticEntry.serializer(), it) + "\n" })
        return kept
    }

    fun sizeBytes(): Long = journalFile.length()

    fun clear() {
        journalFile.delete()
    }

    /** Logging is on unless the user switched it off. */
    fun isEnabled(): Boolean = !disabledMarker.exists()

    fun setEnabled(enabled: Boolean) {
        if (enabled) {
            disabledMarker.delete()
        } else {
            dir.mkdirs()
            disabledMarker.createNewFile()
        }
    }

    /** Writes a report to `exports/[fileName]`, replacing one of the same name, and returns the file. */
    fun writeExport(fileName: String, content: String): File =
        File(File(dir, EXPORTS_DIR), fileName).also { it.writeFileAtomically(content) }

    companion object {
        const val MAX_ENTRIES = 2000
        private const val JOURNAL_FILE = "journal.jsonl"
        private const val DISABLED_MARKER = "disabled"
        private const val EXPORTS_DIR = "exports"
        private val JSON = Json { ignoreUnknownKeys = true }
    }
}
