/*
 * Shows the upgrade prompt for a premium-only action by filling UpgradeOfferDialog with a lock
 * icon and one of two title and message pairs, chosen by regionChange.
 */
package com.brivofen.ui.products

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.premium_required_change_region_message
import com.brivofen.ui.resources.premium_required_change_region_title
import com.brivofen.ui.resources.premium_required_message
import com.brivofen.ui.resources.premium_required_title
import org.jetbrains.compose.resources.stringResource

/**
 * onViewPlans defaults to null and is passed to UpgradeOfferDialog unchanged, as are onDismiss and
 * modifier.
 */
@Composable
fun PremiumRequiredDialog(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    onViewPlans: (() -> Unit)? = null,
    // Variant for the in-app change-region gate (premium required to switch countries).
    regionChange: Boolean = false,
) {
    // Title and message both follow regionChange: true picks the change-region strings, false the
    // general premium-required ones.
    UpgradeOfferDialog(
        title = stringResource(if (regionChange) Res.string.premium_required_change_region_title else Res.string.premium_required_title),
        message = stringResource(if (regionChange) Res.string.premium_required_change_region_message else Res.string.premium_required_message),
        icon = { modifier -> Icon(AppIcons.Lock, null, modifier = modifier) },
        onDismiss = onDismiss,
        onViewPlans = onViewPlans,
        modifier = modifier,
    )
}
