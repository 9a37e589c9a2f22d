/*
 * Builds the settings block that shows where and when the working set was last fetched, with a
 * button to refresh it now. It reads the repository's state flow, turns its transport and fetch
 * time into a subtitle, and passes the header a click lambda. A tap clears the local failure flag,
 * then starts a forced refresh in the graph's app scope. The type of the refresh result decides
 * whether an inline failure line shows under the header. While the state reports a refresh in
 * progress, the button is disabled and shows a spinner in place of the icon.
 */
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

import com.brivofen.core.util.formatEpochSecondsAsIsoDate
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
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.settings_configuration
import com.brivofen.ui.resources.settings_recovery_origin_restored
import com.brivofen.ui.resources.settings_recovery_refresh
import com.brivofen.ui.resources.settings_recovery_refresh_failed
import com.brivofen.ui.resources.settings_recovery_source_cache
import com.brivofen.ui.resources.settings_recovery_source_direct
import com.brivofen.ui.resources.settings_recovery_source_link
import com.brivofen.ui.resources.settings_recovery_source_mirror
import com.brivofen.ui.resources.settings_recovery_source_token
import com.brivofen.ui.resources.settings_recovery_source_tunnel
import com.brivofen.ui.resources.settings_recovery_subtitle
import com.brivofen.ui.resources.settings_recovery_subtitle_never

import kotlinx.coroutines.launch

import org.jetbrains.compose.resources.stringResource

// Millisekundni epoch-soniyaga o'girish uchun.
private const val MILLIS_PER_SECOND = 1000L

// Yangilash spinnerining chiziq qalinligi.
private val RefreshSpinnerStroke = 2.dp

/**
 * Settings'dagi **Sozlamalar** bloki: oxirgi yangilanish vaqti + transport
 * + qo'lda «hozir yangilash» tugmasi. Yangilash xatosi blok ostida inline matn bilan ko'rsatiladi.
 */
@Composable
fun ConfigurationRow(modifier: Modifier = Modifier) {
    val graph = LocalUiGraph.current
    val repository = graph.workingSetRepository
    // Collection follows the lifecycle, and each new state value recomposes the subtitle and the
    // spinner.
    val state by repository.state.collectAsStateWithLifecycle()
    // The refresh is launched in graph.appScope, not in a scope tied to this composable.
    val actionScope = graph.appScope
    // This flag is local UI state, kept apart from the repository state. It starts false, so no
    // failure text shows until a refresh returns Failed, and it resets when the row leaves
    // composition.
    var refreshFailed by remember { mutableStateOf(false) }
    Column(modifier = modifier.fillMaxWidth()) {
        val subtitle = configurationSubtitle(state = state)
        // The spinner follows the repository's own isRefreshing value, not the coroutine launched
        // below.
        val refreshing = state.isRefreshing
        ConfigurationHeader(
            subtitle,
            refreshing,
            remember(actionScope, repository) {
                {
                    // Clearing the flag before launching hides an old failure message while the
                    // new attempt runs. The enclosing remember keeps the same lambda instance
                    // until actionScope or repository changes.
                    refreshFailed = false
                    // Yangilash ilova doirasida ishlaydi; natija xato bo'lsa inline label yoqiladi.
                    actionScope.launch {
                        // The flag is set only once refresh returns. Any result other than
                        // WorkingSetRefresh.Failed turns it back to false.
                        refreshFailed = repository.refresh(true) is WorkingSetRefresh.Failed
                    }
                }
            },
        )
        // The failure text is the Column's second child, so it sits under the header.
        if (refreshFailed) ConfigurationRefreshFailure()
    }
}

/** Sarlavha qatori: label + tavsif va yangilash tugmasi (yangilanayotganda spinner). */
@Composable
private fun ConfigurationHeader(subtitle: String, isRefreshing: Boolean, onRefresh: () -> Unit) {
    // The end padding is xs while the other sides use lg, so the button sits closer to the row's
    // edge than the label does.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(
                start = VpnSpacing.lg,
                top = VpnSpacing.lg,
                end = VpnSpacing.xs,
                bottom = VpnSpacing.lg
            ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the label all width left beside the button. The unlimited hintMaxLines
        // keeps a two-line subtitle from being cut.
        SettingsRowLabel(
            title = stringResource(Res.string.settings_configuration),
            hint = subtitle,
            titleColor = MaterialTheme.colorScheme.onSurface,
            hintColor = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f),
            hintMaxLines = Int.MAX_VALUE,
        )
        // Disabling the button while isRefreshing is true blocks a second tap from launching an
        // overlapping refresh.
        IconButton(
            onClick = onRefresh,
            modifier = Modifier.size(settingsRowActionSize),
            enabled = !isRefreshing,
        ) {
            // The spinner and the icon both use VpnIconSize.md, so the button content keeps its
            // size when it switches.
            if (isRefreshing) {
                CircularProgressIndicator(
                    modifier = Modifier.size(VpnIconSize.md),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    strokeWidth = RefreshSpinnerStroke,
                )
            } else {
                Icon(
                    imageVector = HugeIcons.refresh,
                    contentDescription = stringResource(Res.string.settings_recovery_refresh),
                    modifier = Modifier.size(VpnIconSize.md),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

/** Yangilash xatosi — blok ostidagi inline matn. */
@Composable
private fun ConfigurationRefreshFailure() {
    Text(
        text = stringResource(Res.string.settings_recovery_refresh_failed),
        modifier = Modifier.padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.xs),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Row tavsifi: oxirgi yangilanish sanasi (ISO) va transport, yoki hali yangilanmagan bo'lsa —
 * «hech qachon» matni. Qo'lda havoladan tiklangan holatda qo'shimcha qator qo'shiladi.
 */
@Composable
private fun configurationSubtitle(state: WorkingSetState): String {
    val transport = state.transport
    val fetchedAtMillis = state.fetchedAtMillis
    // Both checks lead to the "never" text. A set transport with fetchedAtMillis of 0 still counts
    // as never fetched.
    if (transport == null || fetchedAtMillis <= 0L) {
        return stringResource(Res.string.settings_recovery_subtitle_never)
    }
    val transportLabel = stringResource(
        when (transport) {
            WorkingSetChannel.TUNNELED_API -> Res.string.settings_recovery_source_tunnel
            WorkingSetChannel.DIRECT_API -> Res.string.settings_recovery_source_direct
            WorkingSetChannel.MIRROR_API -> Res.string.settings_recovery_source_mirror
            WorkingSetChannel.TOKEN_API -> Res.string.settings_recovery_source_token
            WorkingSetChannel.SUBSCRIPTION_LINK -> Res.string.settings_recovery_source_link
            WorkingSetChannel.CACHE -> Res.string.settings_recovery_source_cache
        }
    )
    // Integer division truncates, for example 1_700_000_123_456 ms becomes 1_700_000_123 s before
    // formatting.
    val date =
        formatEpochSecondsAsIsoDate(
            fetchedAtMillis / MILLIS_PER_SECOND
        )
    // The date is the first format argument and the transport label is the second.
    val sourceLine = stringResource(Res.string.settings_recovery_subtitle, date, transportLabel)
    // For example, a channel of SUBSCRIPTION_LINK with a transport of CACHE appends the restored
    // line. When both are SUBSCRIPTION_LINK, only the source line is returned.
    val restoredByHand =
        state.channel == WorkingSetChannel.SUBSCRIPTION_LINK &&
                transport != WorkingSetChannel.SUBSCRIPTION_LINK
    return if (restoredByHand) {
        "$sourceLine\n${stringResource(Res.string.settings_recovery_origin_restored)}"
    } else {
        sourceLine
    }
}
