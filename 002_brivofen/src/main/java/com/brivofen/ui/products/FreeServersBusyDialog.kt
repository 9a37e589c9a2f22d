/*
 * Shows the free-servers-busy offer by handing localized title and message strings and a 72 dp
 * flash-off icon to UpgradeOfferDialog, which owns the layout. Dismissal and the optional
 * view-plans callback pass through unchanged.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.FlashOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.free_servers_busy_message
import com.brivofen.ui.resources.free_servers_busy_title
import org.jetbrains.compose.resources.stringResource

/**
 * Диалог «Бесплатные серверы заняты» с предложением подписки.
 *
 * Вёрстка — [UpgradeOfferDialog].
 */
@Composable
fun FreeServersBusyDialog(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    /** Явный «View plans»; по умолчанию null. */
    onViewPlans: (() -> Unit)? = null,
) {
    // Both strings are read with stringResource during composition, so they follow the current
    // locale. The icon is passed as a lambda with a null content description, so it is treated as
    // decorative.
    UpgradeOfferDialog(
        title = stringResource(Res.string.free_servers_busy_title),
        message = stringResource(Res.string.free_servers_busy_message),
        icon = { Icon(Icons.Outlined.FlashOff, null, Modifier.size(72.dp)) },
        onDismiss = onDismiss,
        modifier = modifier,
        onViewPlans = onViewPlans,
    )
}
