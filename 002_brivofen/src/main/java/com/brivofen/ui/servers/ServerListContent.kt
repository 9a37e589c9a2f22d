/*
 * Renders the server list screen as a lazy column of country sections, plus an error card with a
 * retry action for fatal errors. ServerListContent gathers the expanded-country set, a toggle for
 * it, a highlight rule, the subscription tier, the premium notice and an optional view-plans
 * action, then hands them all to serverListItems to build the rows. The expanded set survives
 * configuration changes through ExpandedCountriesSaver. isServerHighlighted is the per-row rule
 * that the highlight lambda calls.
 */
package com.brivofen.ui.servers

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.listSaver
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.Saver
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivofen.core.error.AppError
import com.brivofen.core.error.AppErrorCard
import com.brivofen.data.VpnServer
import com.brivofen.ui.designsystem.LocalIsTv
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.di.LocalUiGraph
import com.brivofen.ui.products.LocalPurchaseChannel
import com.brivofen.vpn.VpnConnectionState

// Saves the set of expanded country sections as a list across configuration changes.
val ExpandedCountriesSaver: Saver<Set<String>, Any> =
    listSaver(save = { it.toList() }, restore = { it.toSet() })

@Composable
fun FatalErrorContent(
    fatalError: AppError,
    onRetry: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier,
        contentAlignment = Alignment.TopStart,
    ) {
        // The card sits at the top-start of the box sized by the caller's modifier, and the retry
        // callback is passed through unchanged.
        AppErrorCard(
            error = fatalError,
            onRetry = onRetry,
        )
    }
}

@Composable
internal fun ServerListContent(
    uiState: ServersUiState,
    state: ServersListScreenState,
    modifier: Modifier = Modifier,
) {
    // The set of expanded country keys starts empty and is restored after recreation through the
    // list saver.
    val expandedCountries =
        rememberSaveable(stateSaver = ExpandedCountriesSaver) {
            mutableStateOf(emptySet<String>())
        }
    // Each toggle writes a new set instead of mutating the old one, so the state change triggers
    // recomposition. For example, toggling "DE" on {"DE"} gives {}, and toggling "FR" gives
    // {"DE","FR"}.
    val toggleCountry: (String) -> Unit =
        remember(expandedCountries) {
            { country ->
                expandedCountries.value =
                    if (country in expandedCountries.value) {
                        expandedCountries.value - country
                    } else {
                        expandedCountries.value + country
                    }
            }
        }
    // Keyed on exactly the three fields isServerHighlighted reads, so rows get the same lambda
    // until one of them changes.
    val isHighlighted =
        remember(state.selectedServer, state.connectionState, state.isOnDoubleVpn) {
            { server: VpnServer -> isServerHighlighted(server, state) }
        }
    // Collection is lifecycle-aware, so tier updates are not collected while the screen is below
    // the started state.
    val tier by LocalUiGraph.current.subscriptionSource.tier.collectAsStateWithLifecycle()
    val premiumNotice = rememberPremiumSectionNotice(uiState.premiumGroups)
    // The notice offers a view-plans action only while the upgrade banner shows, purchases are offered and not on TV.
    val isTv = LocalIsTv.current
    val purchaseChannel = LocalPurchaseChannel.current
    val onNoticeViewPlans =
        if (state.showUpgradeBanner && purchaseChannel.offersPurchase && !isTv) state.onPremiumRequired else null
    LazyColumn(
        modifier = modifier,
        contentPadding =
            PaddingValues(
                horizontal = VpnScreenPadding.horizontal,
                vertical = VpnSpacing.sm,
            ),
        verticalArrangement = Arrangement.spacedBy(VpnSpacing.md),
    ) {
        serverListItems(uiState, state, toggleCountry, isHighlighted, expandedCountries, tier, premiumNotice, onNoticeViewPlans)
    }
}

/**
 * Whether a server's row is highlighted: outside Double VPN mode, the row of
 * [ServersListScreenState.selectedServer] while connecting or connected.
 * In Double VPN mode no row is highlighted.
 */
fun isServerHighlighted(
    server: VpnServer,
    state: ServersListScreenState,
): Boolean {
    // In Double VPN mode the check is skipped entirely and the result is false.
    if (!state.isOnDoubleVpn) {
        val connected =
            state.connectionState is VpnConnectionState.Connected ||
                state.connectionState is VpnConnectionState.Connecting
        // Matching is by id, and a null selectedServer never matches. States other than Connected
        // or Connecting give false.
        if (state.selectedServer?.id == server.id && connected) {
            return true
        }
    }
    return false
}
