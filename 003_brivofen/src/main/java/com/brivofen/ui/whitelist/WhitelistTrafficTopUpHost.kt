/*
 * Gates, builds and renders the whitelist-traffic top-up. whitelistPacksHostOpen computes the flag
 * that rememberWhitelistTrafficTopUp takes as hostOpen. That function reads quota and catalogue
 * state from the UI graph, starts catalogue refresh and pending-purchase resumption as side
 * effects, and returns a host whose open callback is null unless a pack is offered. The host is
 * meant to be supplied through LocalWhitelistTrafficTopUp, which falls back to
 * WhitelistTrafficTopUp.Closed when nothing provides it, while the dialog and row are the visible
 * pieces opened from it.
 */
package com.brivofen.ui.whitelist

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.data.billing.PurchaseChannel
import com.brivofen.data.billing.appstore.WebCheckoutKind
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.icons.ArrowRight01
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.navigation.PlatformShell
import com.brivofen.ui.products.WebCheckoutDialog
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.whitelist_topup_action
import kotlinx.coroutines.flow.MutableStateFlow
import org.jetbrains.compose.resources.stringResource

/**
 * Passed as the returnPath of the whitelist web checkout dialog.
 */
const val WHITELIST_TRAFFIC_WEB_PATH = "/settings/whitelist-traffic"

/**
 * compositionLocalOf makes readers recompose when a provider supplies a different host.
 */
val LocalWhitelistTrafficTopUp: ProvidableCompositionLocal<WhitelistTrafficTopUp> =
    compositionLocalOf { WhitelistTrafficTopUp.Closed }

/**
 * Whether the shell can host the whitelist-pack top-up: never on the TV shell,
 * only with a session and outside a scoped session, and only when the channel
 * sells either through external payment in a web-cabinet shell or on the
 * website with a web checkout available.
 */
internal fun whitelistPacksHostOpen(
    shell: PlatformShell,
    channel: PurchaseChannel,
    hasSession: Boolean,
    isScoped: Boolean,
    hasWebCheckout: Boolean,
): Boolean {
    // Example: the channel allows external payment but the shell has no webCabinetView, and the
    // channel does not sell on the website, so sells is false and the host stays closed even with
    // a session.
    val sells =
        (channel.allowsExternalPayment && shell.webCabinetView != null) ||
            (channel.sellsOnWebsite && hasWebCheckout)
    return !shell.isTv && hasSession && !isScoped && sells
}

/**
 * Builds the [WhitelistTrafficTopUp] host from the [com.brivofen.ui.di.UiGraph].
 * When the graph has no whitelist packs (`UiGraph.whitelistPacks == null`) or
 * [hostOpen] is false, the returned host has `onOpen == null`.
 */
@Composable
fun rememberWhitelistTrafficTopUp(
    hostOpen: Boolean,
    onOpen: () -> Unit,
): WhitelistTrafficTopUp {
    val graph = LocalUiGraph.current
    // A closed host yields null packs, so every later step skips: no refresh, no resume, and
    // offered is false.
    val packs = if (hostOpen) graph.whitelistPacks else null
    val quota by graph.whitelistQuota.state.collectAsStateWithLifecycle()
    // Keyed on packs so the null fallback flow is created once per packs value rather than on
    // every recomposition, which would restart collection each time.
    val catalogueFlow =
        remember(packs) {
            packs?.catalog?.state ?: MutableStateFlow(null)
        }
    val catalogue by catalogueFlow.collectAsStateWithLifecycle()
    // A quota that has not loaded yet (null) counts as hidden, and a free plan also hides the row.
    val visible = quota?.let { it.isShown && !it.isFreePlan } ?: false
    // Near-limit counts the same as exhausted for triggering a refresh.
    val exhausted = quota?.let { it.exhausted || it.isNearLimit() } ?: false
    // Refresh the catalogue only while the row is visible and the quota is near its end.
    LaunchedEffect(packs, visible, exhausted) {
        if (visible && exhausted) packs?.catalog?.refreshIfStale()
    }
    // Resume any pending pack purchase whenever [packs] changes.
    LaunchedEffect(packs) { packs?.purchases?.resumePendingIfAny() }
    // A catalogue that is still null counts as not offered.
    val offered = packs != null && visible && catalogue?.offered == true
    // Lets the remembered lambda call the latest onOpen without rebuilding the host when the
    // caller passes a new lambda.
    val currentOnOpen by rememberUpdatedState(onOpen)
    // The host is rebuilt only when packs or offered change; its second lambda refreshes the
    // catalogue and does nothing when packs is null.
    return remember(packs, offered) {
        WhitelistTrafficTopUp(
            if (offered) ({ currentOnOpen() }) else null,
            { packs?.catalog?.refreshIfStale() },
        )
    }
}

/**
 * Prepares the whitelist-traffic web checkout and shows it in [WebCheckoutDialog].
 */
@Composable
fun WhitelistWebTopUpDialog(onDismiss: () -> Unit) {
    val graph = LocalUiGraph.current
    // Re-runs if the graph's webCheckout instance changes; when it is null, prepare is skipped but
    // the dialog is still shown.
    LaunchedEffect(graph.webCheckout) {
        graph.webCheckout?.prepare(WebCheckoutKind.WHITELIST_TRAFFIC)
    }
    WebCheckoutDialog(
        kind = WebCheckoutKind.WHITELIST_TRAFFIC,
        path = WHITELIST_TRAFFIC_WEB_PATH,
        onPayWithAppStore = null,
        onDismiss = onDismiss,
    )
}

/**
 * Ряд пополнения лимита: заголовок и стрелка; по нажатию вызывает [onClick].
 */
@Composable
fun WhitelistTopUpRow(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier =
            modifier
                .fillMaxWidth()
                .clickable(role = Role.Button, onClick = onClick)
                .padding(
                    horizontal = VpnSpacing.lg,
                    vertical = VpnSpacing.md,
                ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Weight 1f gives the text all remaining width, pushing the arrow to the row's end.
        Text(
            text = stringResource(Res.string.whitelist_topup_action),
            modifier = Modifier.weight(1f),
            color = vpnColors().textPrimary,
            fontWeight = FontWeight.Normal,
            style = MaterialTheme.typography.titleMedium,
        )
        // The row's text and Button role already describe the action, so the arrow has no content
        // description.
        Icon(
            imageVector = HugeIcons.ArrowRight01,
            contentDescription = null,
            modifier = Modifier.size(VpnIconSize.md),
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
