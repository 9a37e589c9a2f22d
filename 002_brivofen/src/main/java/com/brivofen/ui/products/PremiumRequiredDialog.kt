package com.brivofen.ui.products

import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.premium_required_change_region_message
import com.brivofen.ui.resources.premium_required_change_region_title
import com.brivofen.ui.resources.premium_required_message
import com.brivofen.ui.resources.premium_required_title
import org.jetbrains.compose.resources.stringResource

/**
 * Tells a non-premium user that a feature needs premium, with an optional button that leads to the
 * plans, alongside the usual dismiss action.
 *
 * [onViewPlans] is optional exactly as it is on [UpgradeOfferDialog]: a null value omits the button.
 *
 * [regionChange] (default off) switches to the region-change title and message.
 *
 * [trialOffer] is passed straight through to [UpgradeOfferDialog], with the same null-drops-the-slot
 * rule.
 */
@Composable
fun PremiumRequiredDialog(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    onViewPlans: (() -> Unit)? = null,
    regionChange: Boolean = false,
    trialOffer: (@Composable () -> Unit)? = null,
) {
    // The same flag picks both strings, so a region-change title never appears with the generic
    // message. Only the strings and the 30 dp crown are set here; the dismiss, plans and trial
    // callbacks and the modifier pass through as given, so null handling is UpgradeOfferDialog's.
    UpgradeOfferDialog(
        title = stringResource(
            if (regionChange) Res.string.premium_required_change_region_title else Res.string.premium_required_title,
        ),
        message = stringResource(
            if (regionChange) Res.string.premium_required_change_region_message else Res.string.premium_required_message,
        ),
        titleIcon = { PremiumCrown(modifier = Modifier.size(30.dp)) },
        onDismiss = onDismiss,
        onViewPlans = onViewPlans,
        trialOffer = trialOffer,
        modifier = modifier,
    )
}
