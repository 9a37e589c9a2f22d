package com.brivofen.ui.support

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope

import com.brivofen.data.diagnostics.DiagnosticCategory
import com.brivofen.data.diagnostics.DiagnosticJournal
import com.brivofen.data.diagnostics.DiagnosticLog
import com.brivofen.ui.di.UiGraph
import com.brivofen.vpn.VpnConnectionState

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * State and actions for the support screen: the logging toggle and journal, the report preview,
 * and handing reports over to the user's own apps or a support mail draft.
 */
class SupportViewModel(private val graph: UiGraph) : ViewModel() {

    private val reports = SupportReportBuilder(graph)

    /** Whether diagnostic logging is collecting right now. */
    val loggingEnabled: StateFlow<Boolean> = DiagnosticLog.enabled

    /** The collected diagnostic entries. */
    val journal: StateFlow<DiagnosticJournal> = DiagnosticLog.journal

    /** The most recent recorded failure. */
    val lastError: StateFlow<SupportLastError?> = DiagnosticEventRecorder.lastError

    /** Current VPN connection state. */
    val connectionState: StateFlow<VpnConnectionState> = graph.vpnController.state

    /** Whether a report is being built or handed over; new hand-over requests are ignored meanwhile. */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** The plain-text report preview, or null while it is closed. */
    private val _preview = MutableStateFlow<String?>(null)
    val preview: StateFlow<String?> = _preview.asStateFlow()

    /** The preview build in flight, if any. */
    private var previewJob: Job? = null

    /** One-shot feedback events for the screen. */
    private val _events = MutableSharedFlow<SupportEvent>(extraBufferCapacity = EVENT_BUFFER)
    /**
     * tryEmit never suspends, so an event is lost when no collector is active, or when
     * EVENT_BUFFER events are already waiting on a slow collector.
     */
    val events: SharedFlow<SupportEvent> = _events.asSharedFlow()

    /** Whether the platform can share files. */
    val canShareFiles: Boolean get() = graph.supportPlatform.canShareFiles

    /** The build version, surfaced explicitly in the email subject. */
    val versionName: String get() = graph.appConfig.versionName

    fun setLoggingEnabled(enabled: Boolean) {
        viewModelScope.launch { DiagnosticLog.setEnabled(enabled) }
    }

    fun clearLogs() {
        viewModelScope.launch {
            DiagnosticLog.clear()
            graph.supportPlatform.clearProcessLog()
            // Cleared is emitted only after the journal and the process log have been cleared.
            _events.tryEmit(SupportEvent.Cleared)
        }
    }

    /** Opens or closes the plain-text preview; opening builds it from the current collection. */
    fun setPreview(shown: Boolean) {
        previewJob?.cancel()
        if (!shown) {
            _preview.value = null
            return
        }
        // The preview stays null until the build finishes, and each opening builds a new one from
        // the current journal.
        previewJob = viewModelScope.launch {
            val text = reports.build()
            if (isActive) _preview.value = text
        }
    }

    /** Writes a fresh report and hands it to the chosen target. */
    fun handReport(action: ReportAction) {
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            try {
                val report = reports.write()
                if (report == null) {
                    _events.tryEmit(SupportEvent.ReportFailed)
                    // A failed write ends the hand-over here. The user only gets ReportFailed and
                    // no target is opened.
                    return@launch
                }
                val platform = graph.supportPlatform
                val file = report.file
                val outcome = when (action) {
                    ReportAction.SHARE -> platform.shareFile(file)
                    ReportAction.SAVE -> platform.saveFile(file)
                    // Telegram goes through the same file share, restricted to that target.
                    ReportAction.TELEGRAM -> platform.shareFile(file, ShareTarget.TELEGRAM)
                }
                // Record the handover taking place, never any diagnostic content.
                DiagnosticLog.info(
                    DiagnosticCategory.SUPPORT,
                    "Report handed over",
                    mapOf("action" to action.name.lowercase(), "outcome" to outcomeLabel(outcome)),
                )
                _events.tryEmit(SupportEvent.Shared(outcome))
            } finally {
                // The finally block clears busy on every exit, including the early return, a
                // throwing write or hand-over, and cancellation of viewModelScope.
                _busy.value = false
            }
        }
    }

    /** Opens the Telegram bot chat. */
    fun openTelegramChat() {
        graph.externalUrlOpener.openExternal("https://t.me/example_support_bot")
    }

    /**
     * Opens a prefilled draft in the user's mail app, with the report attached when asked.
     * The draft starts with the user's own words followed by plain-text technical context.
     */
    fun emailSupport(subject: String, intro: String, attachReport: Boolean) {
        if (_busy.value) return
        viewModelScope.launch {
            _busy.value = true
            try {
                val report = if (attachReport) reports.write() else null
                // When an attachment was asked for and writing fails, no draft is opened at all,
                // rather than sending the mail without the report.
                if (attachReport && report == null) {
                    _events.tryEmit(SupportEvent.ReportFailed)
                    return@launch
                }
                val draft = SupportEmail(
                    to = "support@mail.example",
                    subject = "$subject · v$versionName",
                    body = buildString {
                        append(intro)
                        // The separator keeps the user's own text apart from the generated
                        // technical summary below it.
                        append("\n\n\n---\n")
                        // The last error is read when the draft is built, so it reflects failures
                        // up to this moment.
                        append(technicalSummary(graph, lastError.value, report))
                    },
                    attachment = report?.file,
                )
                val outcome = graph.supportPlatform.composeEmail(draft)
                DiagnosticLog.info(
                    DiagnosticCategory.SUPPORT,
                    "Support mail opened",
                    mapOf("attachment" to attachReport.toString(), "outcome" to outcomeLabel(outcome)),
                )
                _events.tryEmit(SupportEvent.Shared(outcome))
            } finally {
                _busy.value = false
            }
        }
    }

    private companion object {
        /** Extra buffer capacity for one-shot events. */
        const val EVENT_BUFFER = 4
    }
}
