@file:JvmName("HomeUpsellKt")

package com.brivofen.ui.trial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brivofen.ui.di.LocalUiGraph

/** The home-screen promo for the user's current trial state. */
@Composable
internal fun rememberHomeUpsell(
    allowed: Boolean,
    purchaseOffered: Boolean,
    active: Boolean,
): HomeUpsell {
    val ui = LocalUiGraph.current
    val repo = ui.trialRepository
    val state by repo.state.collectAsStateWithLifecycle()
    val showStart = rememberTrialStartVisible()
    val running = rememberRunningTrialEnd() != null

    // Keyed on the combined flag, so the refresh runs again whenever the user becomes allowed and
    // active, and is cancelled when either turns false.
    LaunchedEffect(repo, allowed && active) {
        if (allowed && active) repo.refreshIfStale()
    }

    // Order matters. A disallowed user sees nothing even if a trial start is visible, and a
    // visible trial start outranks a running trial or a missing purchase offer.
    return when {
        !allowed -> HomeUpsell.NONE
        showStart -> HomeUpsell.TRIAL
        running || !purchaseOffered -> HomeUpsell.NONE
        // While a trial start may still be offered, hold back the plans
        // until the trial state has settled or its read has failed.
        ui.trialStartOffered && !state.settled && !state.readFailed -> HomeUpsell.NONE
        else -> HomeUpsell.PLANS
    }
}

/**
 * The purchase-offer trial banner. Shown only when the current offer has a
 * positive number of trial days.
 */
@Composable
internal fun TrialPromoBanner(onClick: () -> Unit, modifier: Modifier = Modifier) {
    val repo = LocalUiGraph.current.trialRepository
    val state by repo.state.collectAsStateWithLifecycle()
    val days = state.offer?.days
    if (days != null && days > 0) {
        TrialBanner(
            days = days,
            onClick = onClick,
            modifier = modifier,
            compact = true,
        )
    }
}
