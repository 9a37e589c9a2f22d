package com.brivofen.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.workingset.WorkingSetChannel
import com.brivofen.data.workingset.WorkingSetRefresh
import com.brivofen.data.workingset.WorkingSetState
import com.brivofen.ui.components.SettingsRowLabel
import com.brivofen.ui.components.settingsRowActionSize
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.refresh
import com.brivofen.ui.products.rememberLocalDateTime
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.settings_configuration
import com.brivofen.ui.resources.settings_recovery_origin_restored
import com.brivofen.ui.resources.settings_recovery_refresh
import com.brivofen.ui.resources.settings_recovery_refresh_failed
import com.brivofen.ui.resources.settings_recovery_refresh_skipped
import com.brivofen.ui.resources.settings_recovery_refresh_unchanged
import com.brivofen.ui.resources.settings_recovery_source_cache
import com.brivofen.ui.resources.settings_recovery_source_direct
import com.brivofen.ui.resources.settings_recovery_source_link
import com.brivofen.ui.resources.settings_recovery_source_mirror
import com.brivofen.ui.resources.settings_recovery_source_token
import com.brivofen.ui.resources.settings_recovery_source_tunnel
import com.brivofen.ui.resources.settings_recovery_subtitle
import com.brivofen.ui.resources.settings_recovery_subtitle_never
import kotlinx.coroutines.launch
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/** Refresh-spinner stroke width. */
private val RefreshSpinnerStroke = 2.dp

/**
 * The Configuration panel: the title and refresh affordance stay discoverable even when no current
 * source can be fetched, while the subtitle keeps the configuration freshness visible.
 *
 * **It shows metadata only — never the subscription URL.**
 */
@Composable
fun ConfigurationRow(modifier: Modifier = Modifier) {
    val graph = LocalUiGraph.current
    val repository = graph.workingSetRepository
    // Collection pauses while the lifecycle is below STARTED and resumes with the latest state.
    val state by repository.state.collectAsStateWithLifecycle()

    // Result of the last manual refresh, shown as a notice under the header.
    val scope = graph.appScope
    // Plain remember: the notice is lost once the row leaves composition, and a fresh row starts
    // with none.
    var lastOutcome by remember { mutableStateOf<WorkingSetRefresh?>(null) }
    Column(modifier = modifier.fillMaxWidth()) {
        ConfigurationHeader(
            subtitle = configurationSubtitle(state),
            isRefreshing = state.isRefreshing,
            onRefresh = {
                lastOutcome = null
                scope.launch {
                    // `force = true` asks for a refresh even when the repository would otherwise
                    // treat the data as fresh enough.
                    val outcome = repository.refresh(force = true)
                    // The refresh runs in graph.appScope rather than a composition scope, so
                    // leaving the screen does not cancel it.
                    lastOutcome = outcome
                    // Unless the refresh failed, reset node state; a failure leaves the current
                    // state untouched. Errors from the reset are swallowed.
                    if (outcome !is WorkingSetRefresh.Failed) {
                        runCatching { graph.nodeStateReset.reset(NODE_STATE_RESET_REASON) }
                    }
                }
            },
        )
        // No notice is shown before any tap, while a refresh is running, or after an Updated
        // outcome.
        lastOutcome?.let(::refreshNotice)?.let { ConfigurationRefreshNotice(it) }
    }
}

/** Reason passed to the node state reset after a manual refresh. */
private const val NODE_STATE_RESET_REASON = "user refresh"

/**
 * Updated yields no notice because the new time in the subtitle already shows success. Since this
 * `when` is an expression, a new outcome type will not compile until it is mapped here.
 */
private fun refreshNotice(outcome: WorkingSetRefresh): StringResource? = when (outcome) {
    is WorkingSetRefresh.Updated -> null
    is WorkingSetRefresh.Unchanged -> Res.string.settings_recovery_refresh_unchanged
    WorkingSetRefresh.Skipped -> Res.string.settings_recovery_refresh_skipped
    WorkingSetRefresh.Failed -> Res.string.settings_recovery_refresh_failed
}

@Composable
private fun ConfigurationHeader(
    subtitle: String,
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
) {
    // The refresh affordance owns the trailing edge with an action-sized tap target.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = VpnSpacing.lg,
                top = VpnSpacing.lg,
                end = VpnSpacing.xs,
                bottom = VpnSpacing.lg,
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Unlimited subtitle lines keep the second, restored line from being cut off.
        SettingsRowLabel(
            title = stringResource(Res.string.settings_configuration),
            subtitle = subtitle,
            titleColor = MaterialTheme.colorScheme.onSurface,
            subtitleColor = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
            subtitleMaxLines = Int.MAX_VALUE,
        )
        // The label takes the remaining width, keeping the control at the end of the row.
        IconButton(
            onClick = onRefresh,
            modifier = Modifier.size(settingsRowActionSize),
            // A second refresh mid-flight is not possible.
            enabled = !isRefreshing,
        ) {
            // While refreshing, the spinner replaces the icon, so the button has no content
            // description until it finishes.
            if (isRefreshing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(VpnIconSize.md),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    strokeWidth = RefreshSpinnerStroke,
                )
            } else {
                val label = stringResource(Res.string.settings_recovery_refresh)
                Icon(
                    imageVector = HugeIcons.refresh,
                    contentDescription = label,
                    modifier = Modifier.size(VpnIconSize.md),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/**
 * Local result of the manual refresh tap — success updates the subtitle; every other outcome gets
 * an explicit line. Neutral colour: none is an error the reader can act on.
 */
@Composable
private fun ConfigurationRefreshNotice(text: StringResource) {
    Text(
        text = stringResource(text),
        modifier = Modifier.padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.xs),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Subtitle with the last fetch time and transport. When the channel is a subscription link but the
 * configuration came over another transport, a second line tells that it was restored.
 */
@Composable
private fun configurationSubtitle(state: WorkingSetState): String {
    // A null transport means no configuration has been fetched yet, so neither time nor source can
    // be shown.
    val transport = state.transport ?: return stringResource(Res.string.settings_recovery_subtitle_never)
    // A transport alone is not enough; a zero or negative fetch time also reads as never fetched.
    if (state.fetchedAtMillis <= 0L) return stringResource(Res.string.settings_recovery_subtitle_never)
    // The `when` covers every channel, so adding a channel forces a label to be chosen here.
    val transportLabel = stringResource(
        when (transport) {
            WorkingSetChannel.TUNNELED_API -> Res.string.settings_recovery_source_tunnel
            WorkingSetChannel.DIRECT_API -> Res.string.settings_recovery_source_direct
            WorkingSetChannel.MIRROR_API -> Res.string.settings_recovery_source_mirror
            WorkingSetChannel.TOKEN_API -> Res.string.settings_recovery_source_token
            WorkingSetChannel.SUBSCRIPTION_LINK -> Res.string.settings_recovery_source_link
            WorkingSetChannel.CACHE -> Res.string.settings_recovery_source_cache
        },
    )
    // Drops the sub-second part: a fetch at 5_500 ms is shown as 5 s, which is fine for a
    // minute-level timestamp.
    val formatted = rememberLocalDateTime(state.fetchedAtMillis / MILLIS_PER_SECOND)
    val base = stringResource(Res.string.settings_recovery_subtitle, formatted, transportLabel)
    // The restored line appears only when the chosen channel is the subscription link and the data
    // came from elsewhere; e.g. channel SUBSCRIPTION_LINK with transport CACHE gives two lines.
    return if (
        state.channel == WorkingSetChannel.SUBSCRIPTION_LINK &&
        transport != WorkingSetChannel.SUBSCRIPTION_LINK
    ) {
        "$base\n${stringResource(Res.string.settings_recovery_origin_restored)}"
    } else {
        base
    }
}

/** Fetch timestamps are epoch milliseconds; the formatter takes seconds. */
private const val MILLIS_PER_SECOND = 1000L
