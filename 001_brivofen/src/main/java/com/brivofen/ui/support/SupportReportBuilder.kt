/*
 * Builds a plain-text diagnostic report from app, VPN, account, billing and journal state, then
 * redacts every line before returning it. `build` snapshots the environment and journal once, then
 * adds the header, the current state, the journal entries, an optional process-log tail and a
 * closing banner, in that order. `appendSection` separates the sections with banners, and `line`
 * writes each "name: value" row. `write` builds the report, exports it and returns a handle
 * carrying the text and its byte size.
 */
package com.brivofen.ui.support

import com.brivofen.core.util.formatEpochMillisAsLocalTimestamp
import com.brivofen.data.diagnostics.DiagnosticIds
import com.brivofen.data.diagnostics.DiagnosticJournal
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.data.diagnostics.LogRedactor
import com.brivofen.data.subscription.Tier
import com.brivofen.ui.di.UiGraph
import com.brivofen.ui.platform.currentLocaleTag
import com.brivofen.vpn.VpnConnectionState
import kotlinx.coroutines.flow.first

/**
 * Assembles the diagnostic report: a redacted summary the user can read, copy, export, or attach to a
 * support request.
 *
 * Every line passes through [LogRedactor] before the report is returned.
 */
class SupportReportBuilder(private val graph: UiGraph) {

    /** The redacted report as text. */
    suspend fun build(): String {
        // Environment details are best-effort; the report is still built without them.
        val environment: SupportEnvironment? = runCatching { graph.supportPlatform.environment() }
            .getOrNull()
        // The journal is read once and passed to both the header and the journal section, so the
        // entry count in the header matches the entries listed below it.
        val journal = DiagnosticLog.journal.value
        val sb = StringBuilder()

        appendHeader(sb, environment, journal)
        appendState(sb)
        appendJournal(sb, journal)
        // The tail is added only when it is non-null and not blank. `trimEnd` drops trailing
        // whitespace so the section ends with exactly one newline.
        graph.supportPlatform.processLogTail()?.takeIf { it.isNotBlank() }?.let { tail ->
            appendSection(sb, "App process log (tail)")
            sb.append(tail.trimEnd()).append('\n')
        }
        appendSection(sb, "End of report")

        // Redact line by line, regardless of how a line got in.
        return sb.toString().lineSequence().joinToString("\n") { LogRedactor.redact(it) }
    }

    /** Writes the report through [DiagnosticLog.writeExport] and returns its handle, or null if it could not be written. */
    suspend fun write(): SupportReportFile? {
        val text = build()
        val fileName = "VaultVPN-diagnostics-${fileStamp(nowMillis())}.txt"
        // If the export fails, this returns null and the built text is discarded; nothing is
        // retried.
        val path = DiagnosticLog.writeExport(fileName, text) ?: return null
        // The size is the UTF-8 byte count, not the character count. For example, "·" takes 2
        // bytes and "—" takes 3, so the size can exceed `text.length`.
        return SupportReportFile(SupportFile(path, fileName), text, text.encodeToByteArray().size)
    }

    private suspend fun appendHeader(
        sb: StringBuilder,
        environment: SupportEnvironment?,
        journal: DiagnosticJournal,
    ) {
        // `first()` suspends until the auth flow emits. A null user leads to the fallback values
        // in the rows below.
        val user = graph.authRepository.currentUser.first()
        sb.append("VaultVPN diagnostic report\n")
        // The zone is prefixed with a space only when the environment is known; otherwise it is
        // empty and the timestamp stands alone.
        val zone = environment?.let { " ${it.timeZone}" }.orEmpty()
        sb.line("Generated", "${formatEpochMillisAsLocalTimestamp(nowMillis())}$zone")
        sb.line("App version", graph.appConfig.versionName)
        // When environment lookup failed, these five rows are left out entirely rather than shown
        // as blank.
        environment?.let {
            sb.line("Build", it.buildType)
            sb.line("Platform", "${it.platform} · ${it.osVersion}")
            sb.line("Device", "${it.deviceModel} · ${it.architecture}")
            sb.line("Engine", it.engine)
            sb.line("Network", it.networkType)
        }
        sb.line("Language", currentLocaleTag())
        // Whenever `pseudonymize` gives null, the fallback text is shown instead of a handle.
        sb.line("User handle", DiagnosticIds.pseudonymize(user?.userId) ?: "not signed in")
        sb.line("Device handle", DiagnosticIds.pseudonymize(user?.deviceId) ?: "—")
        sb.line("Account kind", user?.accountType?.name?.lowercase() ?: "—")
        // The KB figure is integer division by 1024, so 2047 bytes shows as 1 KB and anything
        // under 1024 bytes shows as 0 KB.
        sb.line(
            "Journal",
            if (DiagnosticLog.enabled.value) {
                "on · ${journal.entries.size} entries · ${journal.sizeBytes / BYTES_PER_KB} KB"
            } else {
                "off · ${journal.entries.size} entries kept"
            },
        )
    }

    private fun appendState(sb: StringBuilder) {
        appendSection(sb, "Current state")
        val connection = graph.vpnController.state.value
        val server = graph.vpnController.connectedServer.value
        // The server name is appended only in the `Connected` state.
        sb.line(
            "VPN",
            stateLabel(connection) +
                if (connection is VpnConnectionState.Connected) " · ${connection.serverName}" else "",
        )
        server?.let {
            sb.line("Server", "${it.id} · ${it.country}, ${it.city} · ${it.tier.name.lowercase()} · load ${it.load}%")
        }
        graph.vpnController.multiHopTarget.value?.let {
            sb.line("Double VPN", "${it.entryCountry} → ${it.exitCountry}")
        }
        sb.line("Network available", graph.networkMonitor.isCurrentlyAvailable.toString())
        sb.line(
            "Signed in",
            graph.authRepository.isLoggedIn.value.toString() +
                if (graph.authRepository.isScoped.value) " (paired device)" else "",
        )

        // Any null along this chain drops the whole status, plan and renewal suffix below.
        val subscription = graph.billingRepository.subscription.value?.info?.subscription
        val tier = graph.subscriptionSource.tier.value
        val confirmed = graph.subscriptionSource.tierConfirmed.value
        sb.line(
            "Subscription",
            buildString {
                // Every tier other than `Premium` is reported as "free".
                append(if (tier == Tier.Premium) "premium" else "free")
                if (!confirmed) append(" (unconfirmed)")
                subscription?.let {
                    append(" · ${it.status} · ${it.planName}")
                    append(" · until ${subscriptionEndDate(it.premiumUntilEpochSeconds)}")
                    // The report says "renews" only when auto-renew is on and cancellation at
                    // period end is off. With auto-renew on and cancel-at-period-end on, it says
                    // "does not renew".
                    append(if (it.autoRenew && !it.cancelAtPeriodEnd) " · renews" else " · does not renew")
                }
            },
        )

        val lastError = DiagnosticEventRecorder.lastError.value
        // A recorded error without an `appError` shows the code "unknown".
        sb.line(
            "Last error",
            lastError?.let {
                "${formatEpochMillisAsLocalTimestamp(it.timeMillis)} · " +
                    "${it.appError?.code ?: "unknown"} · ${it.message}"
            } ?: "none this session",
        )
    }

    private fun appendJournal(
        sb: StringBuilder,
        journal: DiagnosticJournal,
    ) {
        appendSection(sb, "Journal (oldest first, device time)")
        // The placeholder text depends on whether logging is enabled, and the early return skips
        // the entry loop.
        if (journal.entries.isEmpty()) {
            sb.append(
                if (DiagnosticLog.enabled.value) "(empty)\n"
                else "(diagnostic logging is off — nothing was recorded)\n",
            )
            return
        }
        journal.entries.forEach { sb.appendEntry(it) }
    }

    private fun appendSection(sb: StringBuilder, title: String) {
        // The leading newline puts a blank line before every banner, including the first one after
        // the header.
        sb.append("\n---- ").append(title).append(" ----\n")
    }

    private fun StringBuilder.line(name: String, value: String) {
        append(name).append(": ").append(value).append('\n')
    }

    private companion object {
        const val BYTES_PER_KB = 1024
    }
}
