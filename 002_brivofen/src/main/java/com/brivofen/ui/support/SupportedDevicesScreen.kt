/*
 * Builds a scrollable screen of supported platforms inside a titled scaffold with back navigation.
 * One Column stacks an intro, an available-platforms section, an upcoming section with a hint, an
 * optional downloads row and a trailing spacer. The isTv flag goes to both platform card lists and
 * also decides whether the downloads row can appear. The downloads row gets its URL asynchronously
 * from the UI graph and composes nothing until a URL is produced.
 */
package com.brivofen.ui.support

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.brivofen.ui.components.ClickableRowParams
import com.brivofen.ui.components.ScreenScaffold
import com.brivofen.ui.components.SettingsClickableRow
import com.brivofen.ui.components.SettingsGroup
import com.brivofen.ui.components.SettingsSectionHeader
import com.brivofen.ui.components.dockClearance
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.global
import com.brivofen.ui.legal.LegalLinks
import com.brivofen.ui.platform.rememberUiLocaleTag
import com.brivofen.ui.products.LocalPurchaseChannel
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.support_devices_available
import com.brivofen.ui.resources.support_devices_downloads
import com.brivofen.ui.resources.support_devices_downloads_hint
import com.brivofen.ui.resources.support_devices_intro
import com.brivofen.ui.resources.support_devices_screen_title
import com.brivofen.ui.resources.support_devices_soon
import com.brivofen.ui.resources.support_devices_soon_hint
import java.util.concurrent.CancellationException
import org.jetbrains.compose.resources.stringResource

@Composable
fun SupportedDevicesScreen(
    isTv: Boolean,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // The scaffold's content padding is applied before verticalScroll, so the scrolling region
    // sits inside those insets instead of scrolling under them.
    ScreenScaffold(
        title = stringResource(Res.string.support_devices_screen_title),
        modifier = modifier,
        onBack = onBack,
    ) { padding ->
        Column(
            modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()),
        ) {
            Text(
                text = stringResource(Res.string.support_devices_intro),
                modifier = Modifier.padding(horizontal = VpnSpacing.lg, vertical = VpnSpacing.sm),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )

            SettingsSectionHeader(stringResource(Res.string.support_devices_available))
            AvailablePlatformCards(isTv = isTv)

            SettingsSectionHeader(stringResource(Res.string.support_devices_soon))
            Text(
                text = stringResource(Res.string.support_devices_soon_hint),
                modifier = Modifier.padding(horizontal = VpnSpacing.lg).padding(bottom = VpnSpacing.md),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            UpcomingPlatformCards(isTv = isTv)

            // The downloads link is shown only off TV and only when the purchase
            // channel allows external payment.
            if (!isTv && LocalPurchaseChannel.current.allowsExternalPayment) {
                DownloadsLink()
            }
            // The spacer is always the last child, so the scroll content ends with dockClearance()
            // of extra height even when the downloads row is hidden.
            Spacer(Modifier.height(dockClearance()))
        }
    }
}

/**
 * A link to the web page listing devices and downloads, built from the resolved web
 * base URL and the UI locale segment. Hidden while the URL is unresolved or when
 * resolution fails.
 */
@Composable
private fun DownloadsLink() {
    val graph = LocalUiGraph.current
    val localeTag = rememberUiLocaleTag()
    // produceState keys the producer on the resolver and the locale tag, so a change to either
    // cancels and relaunches it. The held value is not reset on relaunch, so a previously resolved
    // URL stays shown until the new one arrives or a failure sets it to null.
    val pageUrl by produceState<String?>(null, graph.apiEndpointResolver, localeTag) {
        // trimEnd removes every trailing slash from the base, so a base ending in "/" or "//"
        // still gets exactly one "/" before the locale segment, then "#devices". runCatching would
        // also swallow cancellation, so that exception is rethrown to let the relaunch or leaving
        // composition stop the coroutine; any other failure yields null.
        value = runCatching {
            "${graph.apiEndpointResolver.resolveWebPageBaseUrl().trimEnd('/')}/${LegalLinks.localeSegment(localeTag)}#devices"
        }.getOrElse { if (it is CancellationException) throw it else null }
    }
    // While the URL is null, the function returns before composing anything, so no empty group is
    // drawn.
    val url = pageUrl ?: return

    SettingsGroup {
        // The click lambda is remembered with graph and url as keys, so it stays the same object
        // across recompositions and is rebuilt only when the URL changes.
        SettingsClickableRow(
            ClickableRowParams(
                title = stringResource(Res.string.support_devices_downloads),
                icon = HugeIcons.global,
                subtitle = stringResource(Res.string.support_devices_downloads_hint),
                onClick = remember(graph, url) { { graph.externalUrlOpener.openExternal(url) } },
                showChevron = false,
            ),
        )
    }
}
