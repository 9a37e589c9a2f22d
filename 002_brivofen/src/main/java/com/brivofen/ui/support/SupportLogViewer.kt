package com.brivofen.ui.support

import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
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
import com.brivofen.ui.designsystem.LocalIsTv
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
 * Diagnostic-journal viewer — a list of entries, newest first, with a level filter. Each row shows
 * the level and `CATEGORY · timestamp` over the message; an entry logged with a stack trace gets a
 * show/hide toggle rather than always rendering it, and the structured [DiagnosticEntry.fields] sit
 * on a quieter line below (hidden when empty).
 *
 * The filter row uses the shared [ServersFilterChip]; rows are [tvFocusableRow] and additionally
 * focusable on TV. A Share / Save bar appears under the list when either action is provided.
 */
@Composable
fun SupportLogViewerScreen(
    entries: List<DiagnosticEntry>,
    loggingEnabled: Boolean,
    busy: Boolean,
    actions: SupportLogActions,
    modifier: Modifier = Modifier,
) {
    // rememberSaveable keeps the chosen filter across configuration change. It starts at ALL, so
    // every entry shows until a chip is picked.
    var filter by rememberSaveable { mutableStateOf(LevelFilter.ALL) }
    val hasFileActions = actions.onShare != null || actions.onSave != null
    // Newest first: the journal appends, so reverse its order; a filter without a level shows all.
    val shown = remember(entries, filter) {
        // asReversed gives a reversed view without copying, and filter then builds a new list. It
        // is recomputed only when entries or filter change, for example five entries with WARNING
        // picked shows just the warnings, newest first.
        entries.asReversed().filter { filter.level == null || it.level == filter.level }
    }
    ScreenScaffold(
        title = stringResource(Res.string.support_viewer_title),
        modifier = modifier,
        onBack = actions.onBack,
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // Horizontally scrollable, so the chips stay on one line and scroll rather than wrap
            // on narrow screens.
            Row(
                Modifier
                    .fillMaxWidth()
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm),
                horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
                verticalAlignment = Alignment.Top,
            ) {
                // Chips appear in LevelFilter declaration order.
                LevelFilter.entries.forEach { option ->
                    ServersFilterChip(
                        label = stringResource(option.label),
                        selected = filter == option,
                        onClick = { filter = option },
                    )
                }
            }
            // The FAB clearance is needed only when there is no action bar to lift above it.
            Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                // This is also empty when the journal has entries but none match the current
                // filter. The empty text then only reflects loggingEnabled.
                if (shown.isEmpty()) {
                    EmptyJournal(loggingEnabled)
                } else {
                    // One SelectionContainer around the whole list, so a selection can run across
                    // several rows and be copied.
                    SelectionContainer {
                        LazyColumn(
                            Modifier.fillMaxSize(),
                            contentPadding = PaddingValues(
                                bottom = if (hasFileActions) VpnSpacing.sm else dockClearance(),
                            ),
                        ) {
                            // Rows are placed by position. The trace toggle state is keyed by time
                            // and message in EntryRow, not by list index.
                            items(shown) { entry -> EntryRow(entry) }
                        }
                    }
                }
            }
            // The bar comes after the weighted Box, so the list takes only the leftover height and
            // the bar stays pinned at the bottom.
            if (hasFileActions) LogActionBar(actions, busy)
        }
    }
}

/** Share / Save bar under the list; each button shows only when its action is provided. */
@Composable
private fun LogActionBar(
    actions: SupportLogActions,
    busy: Boolean,
) {
    // inset 0 draws the divider edge to edge between the list and the bar.
    SettingsDivider(inset = 0.dp)
    Row(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = VpnSpacing.lg)
            // Clear the docked FAB's bottom inset.
            .padding(top = VpnSpacing.md, bottom = dockClearance()),
        horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
        verticalAlignment = Alignment.Top,
    ) {
        // Share shows its loading state while busy, and Save is disabled instead. Both weigh 1f,
        // so two buttons split the row evenly and a lone one fills it.
        actions.onShare?.let { share ->
            VpnButton(
                stringResource(Res.string.support_viewer_share),
                onClick = share,
                modifier = Modifier.weight(1f),
                fullWidth = true,
                loading = busy,
            )
        }
        actions.onSave?.let { save ->
            VpnButton(
                stringResource(Res.string.support_viewer_save),
                onClick = save,
                style = VpnButtonStyle.Secondary,
                modifier = Modifier.weight(1f),
                enabled = !busy,
                fullWidth = true,
            )
        }
    }
}

/**
 * No entries yet. Tells apart a journal that is merely empty from one whose logging is switched off.
 */
@Composable
private fun EmptyJournal(loggingEnabled: Boolean) {
    // fillMaxSize inside the weighted Box centres the message in the space left below the chips.
    Box(Modifier.fillMaxSize().padding(VpnSpacing.xxl), contentAlignment = Alignment.Center) {
        Text(
            text = stringResource(if (loggingEnabled) Res.string.support_viewer_empty else Res.string.support_viewer_empty_off),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

@Composable
private fun EntryRow(entry: DiagnosticEntry) {
    // rememberSaveable so an opened trace survives configuration change. Keyed by the entry's time and
    // message, so it resets only when the row shows a different entry.
    var traceShown by rememberSaveable(entry.timeMillis, entry.message) { mutableStateOf(false) }
    // Rows are made focusable only on TV.
    val isTv = LocalIsTv.current
    Column(
        Modifier.fillMaxWidth().tvFocusableRow()
            .then(if (isTv) Modifier.focusable() else Modifier)
            .padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.md),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The raw enum name is shown, so it is not localised.
            Text(
                text = entry.level.name,
                color = levelColor(entry.level),
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelSmall,
            )
            Spacer(Modifier.width(VpnSpacing.sm))
            Text(
                text = "${entry.category.name} · ${formatEpochMillisAsLocalTimestamp(entry.timeMillis)}",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
        }
        Spacer(Modifier.height(VpnSpacing.xxs))
        Text(
            text = entry.message,
            color = MaterialTheme.colorScheme.onSurface,
            style = MaterialTheme.typography.bodyMedium,
        )
        // Structured fields — a quiet, monospace `key=value` line, only when present.
        if (entry.fields.isNotEmpty()) {
            Text(
                text = entry.fields.entries.joinToString(separator = "  ") { (key, value) -> "$key=$value" },
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            )
        }
        // The toggle exists only for a non-null trace, so an empty-string trace still gets one.
        // The clickable sits inside the top padding, so the padding itself is not tappable.
        entry.stackTrace?.let { trace ->
            Text(
                // A little top padding so the toggle reads as a tap target, not a note jammed
                // against the message.
                text = stringResource(if (traceShown) Res.string.support_viewer_hide_trace else Res.string.support_viewer_show_trace),
                modifier = Modifier.padding(top = VpnSpacing.xs).tvFocusableRow().clickable { traceShown = !traceShown },
                color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.labelMedium,
                textDecoration = TextDecoration.Underline,
            )
            if (traceShown) {
                Text(
                    text = trace,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                )
            }
        }
    }
}

/**
 * An exhaustive when without else. Adding a DiagnosticLevel fails to compile until it gets a
 * colour here.
 */
@Composable
private fun levelColor(level: DiagnosticLevel): Color =
    when (level) {
        DiagnosticLevel.ERROR -> vpnColors().statusError
        DiagnosticLevel.WARNING -> MaterialTheme.colorScheme.tertiary
        DiagnosticLevel.INFO -> vpnColors().statusConnected
        DiagnosticLevel.DEBUG -> MaterialTheme.colorScheme.onSurfaceVariant
    }

/**
 * Report preview — the report text in a selectable, horizontally- and vertically-scrollable
 * monospace surface, so a long report line can still be read.
 */
@Composable
fun SupportReportPreviewScreen(
    text: String,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    ScreenScaffold(
        title = stringResource(Res.string.support_report_preview_title),
        modifier = modifier,
        onBack = onBack,
    ) { padding ->
        SelectionContainer {
            // Scaffold padding is applied outside the scrolls, so it stays fixed. The later
            // paddings sit inside the scrolled content, so the dock clearance scrolls with the
            // text and lets the last line rise above the FAB.
            Text(
                text = text,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding)
                    .verticalScroll(rememberScrollState())
                    .horizontalScroll(rememberScrollState())
                    .padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm)
                    // Bottom inset clearing the docked FAB so the end of the report can be scrolled into view.
                    .padding(bottom = dockClearance()),
                color = MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
            )
        }
    }
}
