package com.brivofen.data.diagnostics

import com.brivofen.ui.util.UiLog

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The diagnostic journal the support screen shows and the support report carries: app events with
 * a level, a category and `key=value` details, kept on disk across runs by a
 * [FileDiagnosticLogStorage].
 *
 * Nothing is recorded before [install] has read the stored journal ([installed]), nor while the user
 * has logging switched off ([enabled]); entries already kept stay until [clear].
 */
object DiagnosticLog {

    private val lock = Any()
    private var storage: FileDiagnosticLogStorage? = null

    private val _installed = MutableStateFlow(false)
    /** True once the stored journal and switch have been read. */
    val installed: StateFlow<Boolean> = _installed.asStateFlow()

    private val _enabled = MutableStateFlow(false)
    /** Whether new entries are recorded. */
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    private val _journal = MutableStateFlow(DiagnosticJournal())
    val journal: StateFlow<DiagnosticJournal> = _journal.asStateFlow()

    /**
     * Reads the journal and the logging switch from [storage] on the I/O dispatcher in [scope], then
     * records into it. Installing again (a new storage) starts over from what that storage holds.
     */
    fun install(storage: FileDiagnosticLogStorage, scope: CoroutineScope) {
        synchronized(lock) {
            this.storage = null
            _installed.value = false
        }
        scope.launch(Dispatchers.IO) {
            val entries = runCatching { storage.read() }
                .onFailure { UiLog.w("DiagnosticLog: the stored journal is unreadable (${it.message})") }
                .getOrDefault(emptyList())
            synchronized(lock) {
                this@DiagnosticLog.storage = storage
                _journal.value = DiagnosticJournal(entries, storage.sizeBytes())
                _enabled.value = storage.isEnabled()
            }
            _installed.value = true
        }
    }

    /** Switches recording on or off; the choice is kept for later runs. */
    suspend fun setEnabled(enabled: Boolean) = withContext(Dispatchers.IO) {
        synchronized(lock) {
            runCatching { storage?.setEnabled(enabled) }
                .onFailure { UiLog.w("DiagnosticLog: could not store the logging switch (${it.message})") }
            _enabled.value = enabled
        }
    }

    /** Deletes every kept entry. */
    suspend fun clear() = withContext(Dispatchers.IO) {
        synchronized(lock) {
            storage?.clear()
            _journal.value = DiagnosticJournal()
        }
    }

    /** Writes a support report beside the journal; its path, or null when it could not be written. */
    suspend fun writeExport(fileName: String, content: String): String? = withContext(Dispatchers.IO) {
        val target = synchronized(lock) { storage } ?: return@withContext null
        runCatching { target.writeExport(fileName, content).absolutePath }
            .onFailure { UiLog.w("DiagnosticLog: could not write the report (${it.message})") }
            .getOrNull()
    }

    fun info(category: DiagnosticCategory, message: String, fields: Map<String, String> = emptyMap()) =
        log(DiagnosticLevel.INFO, category, message, fields)

    fun warning(category: DiagnosticCategory, message: String, fields: Map<String, String> = emptyMap()) =
        log(DiagnosticLevel.WARNING, category, message, fields)

    fun error(
        category: DiagnosticCategory,
        message: String,
        fields: Map<String, String> = emptyMap(),
        throwable: Throwable? = null,
    ) = log(DiagnosticLevel.ERROR, category, message, fields, throwable)

    /** Records one entry, when logging is installed and on; a failing disk write keeps it in memory only. */
    fun log(
        level: DiagnosticLevel,
        category: DiagnosticCategory,
        message: String,
        details: Map<String, String> = emptyMap(),
        throwable: Throwable? = null,
    ) {
        val entry = DiagnosticEntry(
            timeMillis = System.currentTimeMillis(),
            level = level,
            category = category,
            message = message,
            fields = details.toMap(),
            stackTrace = throwable?.stackTraceToString()?.trimEnd(),
        )
        synchronized(lock) {
            val target = storage ?: return
            if (!_enabled.value) return
            val current = _journal.value.entries
            _journal.value = runCatching { DiagnosticJournal(target.append(current, entry), target.sizeBytes()) }
                .getOrElse { DiagnosticJournal(current + entry, _journal.value.sizeBytes) }
        }
    }
}
