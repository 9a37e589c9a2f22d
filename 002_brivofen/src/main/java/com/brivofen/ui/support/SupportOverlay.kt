/*
 * Runs the whole support feature inside one box, choosing what to show from two saveable values
 * (the current page and the open dialog) and from the view model's preview text. A non-null
 * preview outranks both: it fills the box, takes over back handling and hides every dialog until
 * setPreview(false) clears it. Child screens change navigation only through the lambdas passed
 * down, which write page or dialog, and all pages share the one view model from
 * rememberSupportViewModel. One-off view model events are collected once per view model and shown
 * in a snackbar host that is drawn over every page.
 */
package com.brivofen.ui.support

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.backhandler.BackHandler
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.ui.components.dockClearance
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.support_email_body_intro
import com.brivofen.ui.resources.support_email_subject
import org.jetbrains.compose.resources.stringResource

/**
 * Whole support feature as a single overlay: the main page, the log viewer, the supported devices
 * list, the report preview and the support dialogs. The current page and the open dialog are kept
 * as saveable state here; [slots] carries what differs between hosts.
 */
@Composable
fun SupportOverlay(slots: SupportHostSlots, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val viewModel = rememberSupportViewModel()
    // Enum values go through rememberSaveable, so after recreation such as rotation the same page
    // and dialog come back.
    var page by rememberSaveable { mutableStateOf(SupportPage.MAIN) }
    var dialog by rememberSaveable { mutableStateOf(SupportDialog.NONE) }
    val preview by viewModel.preview.collectAsStateWithLifecycle()
    val snackbarHost = remember { SnackbarHostState() }

    SupportEventsEffect(viewModel, snackbarHost)
    // The two handlers are never enabled together: with a preview, back closes only the preview;
    // without one, back on VIEWER or DEVICES returns to MAIN. On MAIN with no preview neither is
    // enabled, so back is left to outer handlers.
    BackHandler(enabled = preview == null && page != SupportPage.MAIN) { page = SupportPage.MAIN }
    BackHandler(enabled = preview != null) { viewModel.setPreview(false) }

    // stringResource is composable, so the texts are read here and captured by the onEmail lambda,
    // which runs outside composition.
    val subject = stringResource(Res.string.support_email_subject)
    val intro = stringResource(Res.string.support_email_body_intro)

    Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Branch order sets priority, so preview wins over page; every page other than VIEWER and
        // DEVICES, MAIN included, falls to the main page.
        when {
            preview != null -> SupportReportPreviewScreen(
                text = requireNotNull(preview),
                onBack = { viewModel.setPreview(false) },
            )
            page == SupportPage.VIEWER -> SupportViewerPage(
                viewModel = viewModel,
                onBack = { page = SupportPage.MAIN },
            )
            page == SupportPage.DEVICES -> SupportedDevicesScreen(
                isTv = slots.isTv,
                onBack = { page = SupportPage.MAIN },
            )
            else -> SupportMainPage(
                viewModel = viewModel,
                slots = slots,
                onBack = onBack,
                onOpenPage = { page = it },
                openDialog = { dialog = it },
            )
        }
        // Composed after the page inside the Box, so it draws above it; the bottom padding from
        // dockClearance lifts it clear of the dock.
        SnackbarHost(snackbarHost, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = dockClearance()))
    }

    // The dialog value is kept while a preview is shown. Example: EMAIL dialog, Preview tapped,
    // setPreview(true) makes preview non-null and the dialog disappears; back calls
    // setPreview(false) and the EMAIL dialog returns.
    if (preview != null) return

    SupportDialogs(
        dialog = dialog,
        viewModel = viewModel,
        hasProcessLog = slots.onOpenProcessLogs != null,
        onDismiss = { dialog = SupportDialog.NONE },
        onEmail = { attachLog ->
            dialog = SupportDialog.NONE
            viewModel.emailSupport(subject, intro, attachReport = attachLog)
        },
    )
}

/** The support main screen, wired to the view model. */
@Composable
private fun SupportMainPage(
    viewModel: SupportViewModel,
    slots: SupportHostSlots,
    onBack: () -> Unit,
    onOpenPage: (SupportPage) -> Unit,
    openDialog: (SupportDialog) -> Unit,
) {
    // Four flows and two plain view model properties are merged into one SupportScreenState for
    // the screen.
    val connectionState by viewModel.connectionState.collectAsStateWithLifecycle()
    val lastError by viewModel.lastError.collectAsStateWithLifecycle()
    val loggingEnabled by viewModel.loggingEnabled.collectAsStateWithLifecycle()
    val journal by viewModel.journal.collectAsStateWithLifecycle()
    SupportScreen(
        state = SupportScreenState(
            connectionState = connectionState,
            lastError = lastError,
            loggingEnabled = loggingEnabled,
            journal = journal,
            versionName = viewModel.versionName,
            canShareFiles = viewModel.canShareFiles,
        ),
        actions = SupportScreenActions(
            onBack = onBack,
            log = SupportLogSectionActions(
                onToggleLogging = viewModel::setLoggingEnabled,
                onViewLog = { onOpenPage(SupportPage.VIEWER) },
                onClearLog = { openDialog(SupportDialog.CLEAR_LOG) },
                onExplainLog = { openDialog(SupportDialog.LOG_INFO) },
            ),
            onEmail = { openDialog(if (slots.isTv) SupportDialog.TV_CONTACT else SupportDialog.EMAIL) },
            onTelegram = { openDialog(if (slots.isTv) SupportDialog.TV_CONTACT else SupportDialog.TELEGRAM) },
            onSupportedDevices = { onOpenPage(SupportPage.DEVICES) },
        ),
        slots = slots,
    )
}

/** The log viewer page; sharing and saving are offered only where files can be shared. */
@Composable
private fun SupportViewerPage(viewModel: SupportViewModel, onBack: () -> Unit) {
    val journal by viewModel.journal.collectAsStateWithLifecycle()
    val enabled by viewModel.loggingEnabled.collectAsStateWithLifecycle()
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    val shareable = viewModel.canShareFiles
    SupportLogViewerScreen(
        entries = journal.entries,
        loggingEnabled = enabled,
        busy = busy,
        actions = SupportLogActions(
            onBack = onBack,
            onShare = if (shareable) {
                { viewModel.handReport(ReportAction.SHARE) }
            } else {
                // A null share or save action tells the viewer to leave that option out; it is
                // null exactly when canShareFiles is false.
                null
            },
            onSave = if (shareable) {
                { viewModel.handReport(ReportAction.SAVE) }
            } else {
                null
            },
        ),
    )
}

/** Shows whichever support dialog is currently open. */
@Composable
private fun SupportDialogs(
    dialog: SupportDialog,
    viewModel: SupportViewModel,
    hasProcessLog: Boolean,
    onDismiss: () -> Unit,
    onEmail: (attachLog: Boolean) -> Unit,
) {
    // Collected once here and shared by the email and Telegram dialogs.
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    when (dialog) {
        SupportDialog.NONE -> Unit
        SupportDialog.EMAIL -> {
            // Collected only while the EMAIL dialog is composed.
            val loggingEnabled by viewModel.loggingEnabled.collectAsStateWithLifecycle()
            SupportEmailDialog(
                loggingEnabled = loggingEnabled,
                busy = busy,
                onPreview = { viewModel.setPreview(true) },
                onSend = { attachLog -> onEmail(attachLog && viewModel.canShareFiles) },
                onDismiss = onDismiss,
            )
        }
        SupportDialog.TELEGRAM -> SupportTelegramDialog(
            canShareFiles = viewModel.canShareFiles,
            busy = busy,
            onOpenChat = viewModel::openTelegramChat,
            onSendFile = { viewModel.handReport(ReportAction.TELEGRAM) },
            onDismiss = onDismiss,
        )
        SupportDialog.TV_CONTACT -> SupportTvContactDialog(onDismiss = onDismiss)
        SupportDialog.LOG_INFO -> SupportLogInfoDialog(
            onDismiss = onDismiss,
        )
        SupportDialog.CLEAR_LOG -> SupportClearLogDialog(
            onConfirm = {
                onDismiss()
                viewModel.clearLogs()
            },
            onDismiss = onDismiss,
        )
    }
}

/**
 * Collects the view model's events for as long as this stays composed with the same view model.
 * rememberUpdatedState lets the running collector reach the newest snackbar host without
 * restarting collection when the host changes.
 */
@Composable
private fun SupportEventsEffect(viewModel: SupportViewModel, host: SnackbarHostState) {
    val currentHost = rememberUpdatedState(host)
    LaunchedEffect(viewModel) {
        viewModel.events.collect(SupportEventsCollector(currentHost))
    }
}
