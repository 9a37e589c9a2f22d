package com.brivofen.ui.support

import com.brivofen.core.util.formatEpochMillisAsLocalTimestamp
import com.brivofen.data.diagnostics.DiagnosticIds
import com.brivofen.data.diagnostics.DiagnosticJournal
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.data.diagnostics.LogRedactor
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.platform.currentLocaleTag
import com.brivofen.vpn.VpnConnectionState

import kotlinx.coroutines.flow.first

/**
 * Assembles the diagnostic report the user shares with support, as plain
 * text.
 *
 * The report is composed from what the app already holds:
 *  - the [DiagnosticLog] journal,
 *  - a connectivity sweep ([ConnectivitySnapshot]),
 *  - the live connection state, account, and device,
 *  - the process log tail (see [SupportPlatform.processLogTail]).
 *
 * Signed-in identity appears as a handle rather than a raw id (see
 * [DiagnosticIds]), and every line of the finished report goes through
 * [LogRedactor].
 */
internal class SupportReportBuilder(
    private val graph: UiGraph,
    private val coolingServerIds: (suspend (String) -> Set<String>)? = null,
) {

    suspend fun build(): String {
        val sb = StringBuilder()
        // The platform environment is fetched once and shared by the header
        // and the connectivity sweep. null if it could not be obtained; every
        // block below tolerates that.
        val env = runCatching { graph.supportPlatform.environment() }.getOrNull()
        // One journal snapshot for the whole report, so the header and the
        // journal block describe the same entries.
        val journal = DiagnosticLog.journal.value
        sb.appendHeader(env, journal)
        sb.appendState()
        ConnectivitySnapshot(graph, coolingServerIds).appendTo(sb, env)
        sb.appendJournal(journal)
        // A null or blank tail leaves this section out entirely. trimEnd keeps the section ending
        // on a single newline, whatever the tail ends with.
        graph.supportPlatform.processLogTail()?.takeIf { it.isNotBlank() }?.let { tail ->
            sb.reportSection("App process log (tail)")
            sb.append(tail.trimEnd()).append('\n')
        }
        sb.reportSection("End of report")
        val report = sb.toString()
        // Every line goes through the redactor, whatever block it came from.
        return report.lineSequence().joinToString("\n") { LogRedactor.redact(it) }
    }

    /**
     * Builds the report and writes it to the export directory, ready to be
     * shared. Returns null when the export could not be written.
     */
    suspend fun write(): SupportReportFile? {
        val report = build()
        // The stamp comes from a separate clock read, so it can differ slightly from the
        // "Generated" time in the header.
        val fileName = "VaultVPN-diagnostics-${fileStamp(nowMillis())}.txt"
        // If the export cannot be written, nothing is returned; the built report is dropped.
        val path = DiagnosticLog.writeExport(fileName, report) ?: return null
        return SupportReportFile(
            file = SupportFile(path = path, fileName = fileName),
            text = report,
            sizeBytes = report.encodeToByteArray().size,
        )
    }

    // ── Blocks ───────────────────────────────────────────────────────────────

    private suspend fun StringBuilder.appendHeader(env: SupportEnvironment?, journal: DiagnosticJournal) {
        // Suspends until the user flow emits once; only that first value is used.
        val user = graph.authRepository.currentUser.first()
        append("VaultVPN diagnostic report\n")
        reportLine(
            "Generated",
            "${formatEpochMillisAsLocalTimestamp(nowMillis())}${env?.let { " ${it.timeZone}" } ?: ""}",
        )
        reportLine("App version", graph.appConfig.versionName)
        if (env != null) {
            reportLine("Build", env.buildType)
            reportLine("Platform", "${env.platform} · ${env.osVersion}")
            reportLine("Device", "${env.deviceModel} · ${env.architecture}")
            reportLine("Engine", env.engine)
            reportLine("Network", env.networkType)
        }
        reportLine("Language", currentLocaleTag())
        // Without a signed-in user the id is null, and so is the handle, which gives the fallback
        // text.
        reportLine("User handle", DiagnosticIds.pseudonymize(user?.userId) ?: "not signed in")
        reportLine("Device handle", DiagnosticIds.pseudonymize(user?.deviceId) ?: "—")
        reportLine("Account kind", user?.accountType?.name?.lowercase() ?: "—")
        reportLine(
            "Journal",
            if (DiagnosticLog.enabled.value) {
                "on · ${journal.entries.size} entries · ${journal.sizeBytes / SupportReportBuilder.BYTES_PER_KB} KB"
            } else {
                "off (switched off by the user) · ${journal.entries.size} entries kept"
            },
        )
    }

    private fun StringBuilder.appendState() {
        reportSection("Current state")
        val state = graph.vpnController.state.value
        // State and server are separate reads, so the state's server name and this server line are
        // not guaranteed to agree.
        val connected = graph.vpnController.connectedServer.value
        reportLine(
            "VPN",
            stateLabel(state) + if (state is VpnConnectionState.Connected) {
                " · ${state.serverName}"
            } else {
                ""
            },
        )
        connected?.let {
            reportLine(
                "Server",
                "${it.id} · ${it.country}, ${it.city} · ${it.tier.name.lowercase()} · load ${it.load}%",
            )
        }
        graph.vpnController.multiHopTarget.value?.let {
            reportLine("Double VPN", "${it.entryCountry} → ${it.exitCountry}")
        }
        reportLine("Network available", graph.networkMonitor.isCurrentlyAvailable().toString())
        reportLine(
            "Signed in",
            "${graph.authRepository.isLoggedIn.value}" +
                if (graph.authRepository.isScoped.value) " (paired device)" else "",
        )
        // Shows only the most recent error of this session, not a history.
        val lastError = DiagnosticEventRecorder.lastError.value
        reportLine(
            "Last error",
            lastError?.let {
                "${formatEpochMillisAsLocalTimestamp(it.timeMillis)} · " +
                    "${it.appError?.code ?: "unknown"} · ${it.message}"
            } ?: "none this session",
        )
    }

    private fun StringBuilder.appendJournal(journal: DiagnosticJournal) {
        reportSection("Journal (oldest first, device time)")
        // An empty journal still gets its section, with a note saying whether recording is off or
        // simply nothing was logged.
        if (journal.entries.isEmpty()) {
            append(
                if (DiagnosticLog.enabled.value) {
                    "(empty)\n"
                } else {
                    "(log recording is switched off, and nothing recorded before is kept)\n"
                },
            )
            return
        }
        journal.entries.forEach { appendEntry(it) }
    }

    private companion object {
        const val BYTES_PER_KB = 1024
    }
}
