package com.brivofen.data.diagnostics

import kotlinx.serialization.Serializable

/** How serious a journal entry is. */
enum class DiagnosticLevel { DEBUG, INFO, WARNING, ERROR }

/** The part of the app a journal entry comes from. */
enum class DiagnosticCategory { APP, AUTH, CONFIG, NETWORK, SERVER, SETTINGS, SUBSCRIPTION, SUPPORT, TUNNEL, VPN }

/**
 * One diagnostic journal entry: when, how serious, where from, what happened, the structured
 * `key=value` details, and a stack trace for failures that carry one.
 */
@Serializable
data class DiagnosticEntry(
    val timeMillis: Long,
    val level: DiagnosticLevel,
    val category: DiagnosticCategory,
    val message: String,
    val fields: Map<String, String> = emptyMap(),
    val stackTrace: String? = null,
)

/** The kept journal, oldest entry first, and the bytes it takes on disk. */
data class DiagnosticJournal(
    val entries: List<DiagnosticEntry> = emptyList(),
    val sizeBytes: Long = 0,
)
