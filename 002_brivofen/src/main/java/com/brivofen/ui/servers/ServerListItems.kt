/*
 * Builds the lazy-list rows of the server screen in a fixed order: a free section, an optional
 * upgrade banner, a premium section, then a bottom spacer. Each section is a header plus one card
 * holding all of that section's country groups. Both cards read the same expanded-country set and
 * share the same toggle and selection callbacks.
 */
package com.brivofen.ui.servers

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier

import com.brivofen.data.VpnServer
import com.brivofen.data.subscription.Tier
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_free
import com.brivofen.ui.resources.servers_premium
import com.brivofen.ui.servers.components.CountryGroupCard
import com.brivofen.ui.servers.components.PlusPromoBanner
import com.brivofen.ui.servers.components.SectionHeader
import org.jetbrains.compose.resources.stringResource

internal enum class ServersBodyPhase {
    Loading,
    Error,
    Content,
}

/**
 * The free and premium sections of [ServerListContent], with the upgrade banner between them.
 */
internal fun LazyListScope.serverListItems(
    uiState: ServersUiState,
    state: ServersListScreenState,
    toggle: (String) -> Unit,
    isHighlighted: (VpnServer) -> Boolean,
    expandedCountries: State<Set<String>>,
    tier: Tier,
    premiumNotice: PremiumSectionNotice?,
    onNoticeViewPlans: (() -> Unit)?,
) {
    // The free section is skipped entirely when there are no free groups, and its header count is
    // the number of country groups, not servers.
    if (uiState.freeGroups.isNotEmpty()) {
        item {
            SectionHeader(
                stringResource(Res.string.servers_free),
                uiState.freeGroups.size,
            )
        }
        item {
            // The string passed here is "free:" and the premium card gets "premium:"; otherwise
            // both cards take the same arguments.
            CountryGroupCard(
                uiState.freeGroups,
                expandedCountries.value,
                "free:",
                state.onCountrySelected,
                toggle,
                state.onServerSelected,
                isHighlighted,
            )
        }
    }
    // Both conditions must hold, so Premium users never see the banner even if the flag is set.
    if (tier !is Tier.Premium && state.showUpgradeBanner) {
        item {
            PlusPromoBanner(state.onUpgradeClick, isActive = state.isActive)
        }
    }
    if (uiState.premiumGroups.isNotEmpty()) {
        item {
            // The subtitle is built only when a notice exists; the view-plans callback may still
            // be null.
            SectionHeader(
                stringResource(Res.string.servers_premium),
                uiState.premiumGroups.size,
                subtitle = if (premiumNotice != null) {
                    { PremiumSectionNoticeLine(premiumNotice, onNoticeViewPlans) }
                } else {
                    null
                },
            )
        }
        item {
            CountryGroupCard(
                uiState.premiumGroups,
                expandedCountries.value,
                "premium:",
                state.onCountrySelected,
                toggle,
                state.onServerSelected,
                isHighlighted,
            )
        }
    }
    // The spacer is always added, so the list has at least one row even when both sections are
    // empty.
    item {
        Spacer(modifier = Modifier.height(VpnSpacing.lg))
    }
}
