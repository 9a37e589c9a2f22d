/*
 * Shows the support feature as a full-screen overlay that picks one of three views (a report
 * preview, a log viewer or the main support page) and layers a snackbar and contact dialogs above
 * it. SupportOverlay keeps the page and dialog choices in saveable state and passes one view model
 * to every page and dialog; each of those reads the view model's flows and calls back into it. A
 * non-null preview outranks the page choice: it fills the box, takes the back press and keeps the
 * dialogs out of composition. One-shot messages from the view model reach the snackbar through
 * SupportEventsEffect.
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
 * The support screen as a full-cover overlay: the report preview, the log viewer or the main
 * page, with the snackbar host above them and the contact dialogs on top.
 */
@Composable
internal fun SupportOverlay(
    slots: SupportHostSlots,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // One view model instance serves all pages and dialogs, so state such as the journal and busy
    // flag stays shared when moving between them.
    val viewModel = rememberSupportViewModel()
    // Kept with rememberSaveable so the chosen page survives activity recreation as well as
    // recomposition.
    var page by rememberSaveable { mutableStateOf(SupportPage.MAIN) }
    // Also saveable, so an open dialog is restored after recreation; it stays selected even while
    // the preview hides it.
    var dialog by rememberSaveable { mutableStateOf(SupportDialog.NONE) }
    // Null means no preview; a non-null value is the report JSON handed to the preview screen.
    val preview by viewModel.preview.collectAsStateWithLifecycle()
    // Plain remember is enough here, since queued snackbars do not need to outlive recreation.
    val snackbarHost = remember { SnackbarHostState() }
    SupportEventsEffect(viewModel = viewModel, host = snackbarHost)

    // Back closes the preview when it is shown, else returns from the log viewer to the main page.
    BackHandler(enabled = preview == null && page != SupportPage.MAIN) { page = SupportPage.MAIN }
    // The two enabled conditions exclude each other, so at most one handler is active; on the main
    // page with no preview, neither is enabled and the back press goes to handlers outside this
    // overlay.
    BackHandler(enabled = preview != null) { viewModel.setPreview(show = false) }

    // Resolved during composition because stringResource is composable, while the onEmail callback
    // that uses them runs later, outside composition.
    val subject = stringResource(Res.string.support_email_subject)
    val intro = stringResource(Res.string.support_email_body_intro)
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        when {
            // Order matters: if a preview opens while page is VIEWER, the preview is shown, and
            // closing it returns to the viewer because page was left unchanged.
            preview != null -> SupportReportPreviewScreen(
                json = preview!!,
                onExit = { viewModel.setPreview(show = false) },
            )
            page == SupportPage.VIEWER -> SupportViewerPage(
                viewModel = viewModel,
                onBack = { page = SupportPage.MAIN },
            )
            else -> SupportMainPage(
                viewModel = viewModel,
                slots = slots,
                onBack = onBack,
                onViewLog = { page = SupportPage.VIEWER },
                openDialog = { dialog = it },
            )
        }
        // Composed after the page content, so it draws above it.
        SnackbarHost(
            hostState = snackbarHost,
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = dockClearance()),
        )
    }
    // Dialog state is kept rather than reset: choosing to see what is sent from the email dialog
    // opens the preview, and when the preview exits, the email dialog is shown again.
    if (preview == null) {
        SupportDialogs(
            dialog = dialog,
            viewModel = viewModel,
            onDismiss = { dialog = SupportDialog.NONE },
            onEmail = { includeLogs ->
                dialog = SupportDialog.NONE
                viewModel.emailSupport(subject, intro, includeLogs)
            },
        )
    }
}

/**
 * Folds four view model flows into one SupportScreenState; on TV both contact actions open
 * TV_CONTACT instead of the email or Telegram dialog.
 */
@Composable
private fun SupportMainPage(
    viewModel: SupportViewModel,
    slots: SupportHostSlots,
    onBack: () -> Unit,
    onViewLog: () -> Unit,
    openDialog: (SupportDialog) -> Unit,
) {
    val connectionState by viewModel.connectionState.collectAsStateWithLifecycle()
    val lastError by viewModel.lastError.collectAsStateWithLifecycle()
    val enabled by viewModel.loggingEnabled.collectAsStateWithLifecycle()
    val journal by viewModel.journal.collectAsStateWithLifecycle()
    SupportScreen(
        state = SupportScreenState(
            connectionState = connectionState,
            lastError = lastError,
            loggingEnabled = enabled,
            journal = journal,
            versionName = viewModel.versionName,
        ),
        actions = SupportScreenActions(
            onBack = onBack,
            setLoggingEnabled = viewModel::setLoggingEnabled,
            onViewLog = onViewLog,
            onTechnicalDetails = { openDialog(SupportDialog.LOG_INFO) },
            onEmail = { openDialog(if (slots.isTv) SupportDialog.TV_CONTACT else SupportDialog.EMAIL) },
            onTelegram = { openDialog(if (slots.isTv) SupportDialog.TV_CONTACT else SupportDialog.TELEGRAM) },
        ),
        slots = slots,
    )
}

@Composable
private fun SupportViewerPage(viewModel: SupportViewModel, onBack: () -> Unit) {
    val journal by viewModel.journal.collectAsStateWithLifecycle()
    val enabled by viewModel.loggingEnabled.collectAsStateWithLifecycle()
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    // Read directly rather than collected, so it is taken as it stands on each recomposition.
    val canShare = viewModel.canShareFiles
    SupportLogViewerScreen(
        entries = journal.entries,
        loggingEnabled = enabled,
        busy = busy,
        actions = SupportLogActions(
            onBack = onBack,
            // Share and save are only offered where files can be shared.
            onShare = if (canShare) ({ viewModel.handReport(action = ReportAction.SHARE) }) else null,
            onSave = if (canShare) ({ viewModel.handReport(action = ReportAction.SAVE) }) else null,
            // Clearing from the viewer also leaves the wiped viewer in the same step.
            onClear = {
                viewModel.clearLogs()
                onBack()
            },
        ),
    )
}

/**
 * The busy flag is collected once for every dialog, while loggingEnabled is collected only when
 * the email dialog is shown.
 */
@Composable
private fun SupportDialogs(
    dialog: SupportDialog,
    viewModel: SupportViewModel,
    onDismiss: () -> Unit,
    onEmail: (attachLogs: Boolean) -> Unit,
) {
    val busy by viewModel.busy.collectAsStateWithLifecycle()
    when (dialog) {
        SupportDialog.NONE -> Unit
        SupportDialog.LOG_INFO -> SupportLogInfoDialog(onDismiss = onDismiss)
        SupportDialog.TV_CONTACT -> SupportTvContactDialog(onDismiss = onDismiss)
        SupportDialog.EMAIL -> {
            val enabled by viewModel.loggingEnabled.collectAsStateWithLifecycle()
            // Example: with the include option chosen but canShareFiles false, onEmail receives
            // false and the email is sent without logs.
            SupportEmailDialog(
                loggingEnabled = enabled,
                busy = busy,
                onSeeWhatSent = { viewModel.setPreview(show = true) },
                // The include flag is still gated on canShareFiles.
                onConfirm = { include -> onEmail(include && viewModel.canShareFiles) },
                onDismiss = onDismiss,
            )
        }
        // Export goes through the same handReport path as share and save, only with the TELEGRAM
        // action.
        SupportDialog.TELEGRAM -> SupportTelegramDialog(
            canShareLogs = viewModel.canShareFiles,
            busy = busy,
            onOpenChat = viewModel::openTelegramChat,
            onExport = { viewModel.handReport(ReportAction.TELEGRAM) },
            onDismiss = onDismiss,
        )
    }
}

/**
 * Collects the view model's one-shot events into the snackbar; `rememberUpdatedState` lets the
 * running collector use the current [SnackbarHostState] without restarting when the host changes.
 */
@Composable
private fun SupportEventsEffect(viewModel: SupportViewModel, host: SnackbarHostState) {
    val currentHost = rememberUpdatedState(host)
    // Keyed on the view model, so the collector restarts only when a different view model instance
    // arrives.
    LaunchedEffect(viewModel) {
        // showSnackbar suspends until the snackbar is dismissed, so messages are shown one after
        // another in the order they arrive.
        viewModel.events.collect { message ->
            currentHost.value.showSnackbar(message)
        }
    }
}
