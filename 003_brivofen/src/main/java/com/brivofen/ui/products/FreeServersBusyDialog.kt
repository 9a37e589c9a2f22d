/*
 * Shows the busy-free-servers upsell by filling the shared UpgradeOfferDialog with a fixed title,
 * a fixed message and a 32 dp people icon. The caller's dismiss handler and optional plans action
 * are passed straight through.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.People
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.free_servers_busy_message
import com.brivofen.ui.resources.free_servers_busy_title
import org.jetbrains.compose.resources.stringResource

/** Soft-upsell nudge shown when free servers are busy: venue-neutral copy, no inline prices. */
@Composable
fun FreeServersBusyDialog(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    onViewPlans: (() -> Unit)? = null,
) {
    // The icon is decorative: its contentDescription is null, so accessibility services skip it.
    // onViewPlans is forwarded unchanged, null included, so UpgradeOfferDialog decides how a
    // missing plans action is shown.
    UpgradeOfferDialog(
        title = stringResource(Res.string.free_servers_busy_title),
        message = stringResource(Res.string.free_servers_busy_message),
        onDismiss = onDismiss,
        modifier = modifier,
        icon = {
            Icon(
                imageVector = Icons.Outlined.People,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onPrimaryContainer,
                modifier = Modifier.size(32.dp),
            )
        },
        onViewPlans = onViewPlans,
    )
}
