package com.brivofen.ui.referral

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivofen.data.referral.ReferralProgram
import com.brivofen.ui.di.LocalUiGraph

/**
 * Re-validates the program whenever the referral surface becomes visible: while [active]
 * is true, the repository refreshes its state if it is stale.
 */
@Composable
fun ReferralRevalidateEffect(active: Boolean) {
    val repository = LocalUiGraph.current.referralRepository
    // Keyed on active so each switch to true relaunches the check, while a switch to false cancels
    // any refresh still running.
    LaunchedEffect(repository, active) {
        if (active) repository.refreshIfStale()
    }
}

/** The host-side accessor for "quote a referral": non-null only when the gate passes —
 * program enabled + eligible per the latest known state. */
@Composable
fun rememberQuotableReferralProgram(): ReferralProgram.Enabled? {
    val state by LocalUiGraph.current.referralRepository.state.collectAsStateWithLifecycle()
    val enabled = state.program as? ReferralProgram.Enabled
    // An Enabled program that is not eligible still yields null.
    return if (enabled != null && state.eligible) enabled else null
}
