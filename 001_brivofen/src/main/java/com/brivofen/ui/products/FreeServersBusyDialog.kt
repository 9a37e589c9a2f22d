package com.brivofen.ui.products

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HourglassEmpty
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.free_servers_busy_message
import com.brivofen.ui.resources.free_servers_busy_title
import org.jetbrains.compose.resources.stringResource

/** Upgrade offer shown when the free servers are busy. */
@Composable
fun FreeServersBusyDialog(
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
    /** Plan-screen entry; may be null. */
    onViewPlans: (() -> Unit)? = null,
) = UpgradeOfferDialog(
    title = stringResource(Res.string.free_servers_busy_title),
    body = stringResource(Res.string.free_servers_busy_message),
    // A themed hourglass.
    illustration = { modifier ->
        Icon(Icons.Filled.HourglassEmpty, contentDescription = null, modifier = modifier)
    },
    onDismiss = onDismiss,
    onViewPlans = onViewPlans,
    modifier = modifier,
)
