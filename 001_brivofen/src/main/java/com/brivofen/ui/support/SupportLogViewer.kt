/*
 * Compose screens for reading the diagnostic journal and previewing a support report.
 * SupportLogViewerScreen holds the level filter and the clear-confirmation flag, builds the
 * reversed and filtered list, and hands each entry to EntryRow. LogActionBar sends share, save and
 * clear through the SupportLogActions bundle, but clear first raises ClearLogDialog, and only its
 * confirm calls actions.onClear. EntryRow keeps its own trace-expansion flag per entry.
 * SupportReportPreviewScreen stands apart and shows a given text that scrolls in both directions.
 */
package com.brivofen.ui.support

import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import com.brivofen.core.util.formatEpochMillisAsLocalTimestamp
import com.brivofen.data.diagnostics.DiagnosticEntry
import com.brivofen.data.diagnostics.DiagnosticLevel
import com.brivofen.ui.components.ScreenScaffold
import com.brivofen.ui.components.SettingsDivider
import com.brivofen.ui.components.dockClearance
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.tvFocusableRow
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.support_report_preview_title
import com.brivofen.ui.resources.support_viewer_empty
import com.brivofen.ui.resources.support_viewer_empty_off
import com.brivofen.ui.resources.support_viewer_hide_trace
import com.brivofen.ui.resources.support_viewer_save
import com.brivofen.ui.resources.support_viewer_share
import com.brivofen.ui.resources.support_viewer_show_trace
import com.brivofen.ui.resources.support_viewer_title
import com.brivofen.ui.servers.ServersFilterChip
import org.jetbrains.compose.resources.stringResource

/**
 * Diagnostic journal viewer. [entries] are shown newest first, filterable by
 * level; [actions] carries the screen's callbacks as one bundle.
 */
@Composable
fun SupportLogViewerScreen(
    entries: List<DiagnosticEntry>,
    loggingEnabled: Boolean,
    busy: Boolean,
    actions: SupportLogActions,
    modifier: Modifier = Modifier,
) {
    // Saved with rememberSaveable, so the chosen filter survives recreation of the screen. It
    // starts at ALL, and a filter whose level is null lets every entry through.
    var filter by rememberSaveable { mutableStateOf(LevelFilter.ALL) }
    // Controls whether ClearLogDialog is shown. It is saveable, so an open confirmation stays open
    // after recreation.
    var confirmClear by rememberSaveable { mutableStateOf(false) }

    // Rebuilt only when the entries or the filter change.
    val shown = remember(entries, filter) {
        // Newest first.
        entries.asReversed().filter { filter.level == null || it.level == filter.level }
    }

    // The clear dialog is composed after this scaffold rather than inside it, so it is driven only
    // by confirmClear.
    ScreenScaffold(
        title = stringResource(Res.string.support_viewer_title),
        onBack = actions.onBack,
        modifier = modifier,
    ) { padding ->
        // The list takes the remaining height and scrolls alone; the filter row
        // and the action bar around it stay in place.
        Column(Modifier.fillMaxSize().padding(padding)) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    // The filter chips scroll horizontally when they do not fit.
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm),
                horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
            ) {
                // Builds one chip per LevelFilter value, in declaration order. Tapping a chip
                // changes filter, which is a key of shown, so the list is rebuilt.
                for (option in LevelFilter.entries) {
                    ServersFilterChip(
                        label = stringResource(option.label),
                        selected = filter == option,
                        onClick = { filter = option },
                    )
                }
            }

            // weight(1f) gives this box only the height left after the filter row and the action
            // bar are measured. That is what lets the list scroll while those two stay fixed.
            Box(Modifier.weight(1f)) {
                // This is empty both when there are no entries and when the filter excludes all of
                // them. EmptyJournal chooses its text only by loggingEnabled.
                if (shown.isEmpty()) {
                    EmptyJournal(loggingEnabled = loggingEnabled)
                } else {
                    // Wraps the whole list, so text can be selected across rows as well as within
                    // one.
                    SelectionContainer {
                        LazyColumn(
                            modifier = Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(bottom = VpnSpacing.sm),
                        ) {
                            // Each row is drawn by EntryRow. Its trace state is keyed by entry
                            // content inside that row, not by anything here.
                            items(shown) { entry -> EntryRow(entry) }
                        }
                    }
                }
            }

            // Clear only raises the confirmation flag. The actual actions.onClear runs from the
            // dialog's confirm.
            LogActionBar(
                actions = actions,
                busy = busy,
                onClear = { confirmClear = true },
            )
        }
    }

    // On confirm, the flag is reset before onClear runs, so the dialog closes even if clearing
    // changes entries right away. Dismiss only resets the flag.
    if (confirmClear) {
        ClearLogDialog(
            onConfirm = {
                confirmClear = false
                actions.onClear()
            },
            onDismiss = { confirmClear = false },
        )
    }
}

/**
 * Share and save exits (each only when provided) and the clear action.
 */
@Composable
private fun LogActionBar(
    actions: SupportLogActions,
    busy: Boolean,
    onClear: () -> Unit,
) {
    // An inset of zero makes the divider span the full width above the action area.
    SettingsDivider(inset = 0.dp)
    // The bottom padding of dockClearance() keeps the buttons clear of the bottom dock.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = VpnSpacing.lg)
            .padding(top = VpnSpacing.md, bottom = dockClearance()),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The button row is composed only when at least one exit exists. When only one exists, its
        // weight(1f) lets it fill the row alone.
        if (actions.onShare != null || actions.onSave != null) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
            ) {
                // Share receives busy as its loading state, while Save below receives it as
                // disabled. The clear button takes no busy state at all.
                actions.onShare?.let {
                    VpnButton(
                        text = stringResource(Res.string.support_viewer_share),
                        onClick = it,
                        fullWidth = true,
                        loading = busy,
                        modifier = Modifier.weight(1f),
                    )
                }
                actions.onSave?.let {
                    VpnButton(
                        text = stringResource(Res.string.support_viewer_save),
                        onClick = it,
                        style = VpnButtonStyle.Secondary,
                        enabled = !busy,
                        fullWidth = true,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        }
        // Clear is styled with onErrorContainer so it reads as destructive. It stays active while
        // busy.
        TextButton(
            onClick = onClear,
            colors = ButtonDefaults.textButtonColors(
                // Error-tinted label for the destructive action.
                contentColor = MaterialTheme.colorScheme.onErrorContainer,
            ),
        ) {
        }
    }
}

/**
 * A confirmation for clearing the journal. The caller owns the visibility flag, so both callbacks
 * passed here must reset it, and onDismissRequest uses the same path as the dismiss button.
 */
@Composable
private fun ClearLogDialog(
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onConfirm) {}
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {}
        },
        title = {},
        text = {},
    )
}

@Composable
private fun EmptyJournal(loggingEnabled: Boolean) {
    // The message is centred in the whole space given to the list, with extra padding around it.
    Box(
        modifier = Modifier.fillMaxSize().padding(VpnSpacing.xxl),
        contentAlignment = Alignment.Center,
    ) {
        // Shows one text when logging is on and another when it is off, so the user can tell
        // whether anything is being recorded.
        Text(
            text = stringResource(
                if (loggingEnabled) {
                    Res.string.support_viewer_empty
                } else {
                    Res.string.support_viewer_empty_off
                },
            ),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * One journal line. The trace expansion state is keyed on the entry's
 * [DiagnosticEntry.timeMillis] and message rather than on its position in the
 * list.
 */
@Composable
private fun EntryRow(entry: DiagnosticEntry) {
    // Keyed on timeMillis and message because the list items carry no keys. When entries shift, a
    // row slot that now holds a different entry sees new keys, and the flag resets to false
    // instead of carrying over the old expansion. Two entries with the same time and message would
    // still share a state.
    var traceShown by rememberSaveable(entry.timeMillis, entry.message) { mutableStateOf(false) }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The level is shown as its raw enum name, for example "ERROR", tinted by levelColor.
            Text(
                text = entry.level.name,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
                color = levelColor(entry.level),
            )
            Spacer(Modifier.width(VpnSpacing.sm))
            // Category name and local timestamp are joined by a middle dot on one line, for
            // example "<category> · <timestamp>".
            Text(
                text = "${entry.category.name} · ${formatEpochMillisAsLocalTimestamp(entry.timeMillis)}",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        Spacer(Modifier.height(VpnSpacing.xxs))
        Text(
            text = entry.message,
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurface,
        )
        // Structured fields as key=value pairs, monospaced.
        if (entry.fields.isNotEmpty()) {
            // Joins the fields in map iteration order with two spaces between pairs. For example,
            // host=a and port=443 become "host=a  port=443".
            Text(
                text = entry.fields.entries.joinToString("  ") { "${it.key}=${it.value}" },
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // The show/hide link appears only for entries that have a stack trace. Tapping it flips
        // traceShown, and the link label follows that flag.
        entry.stackTrace?.let { trace ->
            Text(
                text = stringResource(
                    if (traceShown) {
                        Res.string.support_viewer_hide_trace
                    } else {
                        Res.string.support_viewer_show_trace
                    },
                ),
                modifier = Modifier
                    .padding(top = VpnSpacing.xs)
                    .tvFocusableRow()
                    .clickable { traceShown = !traceShown },
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                textDecoration = TextDecoration.Underline,
            )
            // The trace is composed only while expanded, so collapsed rows do not lay out long
            // traces.
            if (traceShown) {
                Text(
                    text = trace,
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Used only as the header colour in EntryRow. The when has no else branch, so it must cover every
 * DiagnosticLevel, and adding a level requires a branch here.
 */
@Composable
private fun levelColor(level: DiagnosticLevel): Color = when (level) {
    DiagnosticLevel.ERROR -> vpnColors().statusError
    DiagnosticLevel.WARNING -> MaterialTheme.colorScheme.tertiary
    DiagnosticLevel.INFO -> vpnColors().statusConnected
    DiagnosticLevel.DEBUG -> MaterialTheme.colorScheme.onSurfaceVariant
}

/**
 * Shows the report text in a selectable monospace rendering.
 */
@Composable
fun SupportReportPreviewScreen(
    text: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Shows the given text as is. This screen has no state of its own apart from the two scroll
    // positions.
    ScreenScaffold(
        title = stringResource(Res.string.support_report_preview_title),
        onBack = onBack,
        modifier = modifier,
    ) { padding ->
        SelectionContainer {
            // Modifier order matters here. The scaffold padding comes before both scrolls, so
            // insets stay fixed, while the later padding, including dockClearance, lies inside the
            // scrolled content and moves with it. Vertical and horizontal scrolling are stacked on
            // the same Text.
            Text(
                text = text,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    // Long monospace lines scroll instead of wrapping.
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm)
                    // Keeps the last line clear of the bottom dock.
                    .padding(bottom = dockClearance()),
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                color = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}
