/*
 * Shows the paid-plan upgrade prompt by handing all layout to UpgradeOfferDialog and only choosing
 * which texts and callbacks to pass. The regionChange flag switches title and message together.
 * The optional onViewPlans and trialOffer are passed on unchanged, so UpgradeOfferDialog decides
 * how their null values are handled.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivofen.ui.icons.Star02
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.premium_required_change_region_message
import com.brivofen.ui.resources.premium_required_change_region_title
import com.brivofen.ui.resources.premium_required_message
import com.brivofen.ui.resources.premium_required_title
import com.brivofen.ui.designsystem.vpnColors
import org.jetbrains.compose.resources.stringResource

/**
 * The upgrade prompt shown when a user reaches a feature that needs a paid plan.
 *
 * Renders the given texts through [UpgradeOfferDialog] and fires the given callbacks.
 *
 * @param regionChange when true, renders region-change-specific copy instead
 *   of the feature-gate default.
 * @param onViewPlans When non-null, a "View plans" action sits alongside
 *   "Maybe later"; when null, only "Maybe later" is shown.
 */
@Composable
fun PremiumRequiredDialog(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    onViewPlans: (() -> Unit)? = null,
    regionChange: Boolean = false,
    trialOffer: (@Composable () -> Unit)? = null,
) {
    // One regionChange check selects both strings, so the texts never mix: true gives the
    // change-region pair and false the default pair. onDismiss serves as the "Maybe later"
    // handler, and the action icon is a fixed 18 dp star tinted in the success (connected) status colour.
    UpgradeOfferDialog(
        title = stringResource(if (regionChange) Res.string.premium_required_change_region_title else Res.string.premium_required_title),
        message = stringResource(if (regionChange) Res.string.premium_required_change_region_message else Res.string.premium_required_message),
        icon = { Star02(tint = vpnColors().statusConnected, modifier = Modifier.size(18.dp)) },
        onDismiss = onDismiss,
        modifier = modifier,
        onViewPlans = onViewPlans,
        trialOffer = trialOffer,
    )
}
