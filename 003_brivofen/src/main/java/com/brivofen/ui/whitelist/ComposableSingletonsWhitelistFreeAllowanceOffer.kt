/*
 * Stores one composable lambda that draws a large alert icon for the free allowance offer. The
 * icon uses the Material theme's tertiary colour and has no content description, and the same
 * lambda is reused on every composition.
 */
package com.brivofen.ui.whitelist

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.alert02

internal object ComposableSingletonsWhitelistFreeAllowanceOffer {
    val icon: @Composable () -> Unit = {
        Icon(
            imageVector = HugeIcons.alert02,
            contentDescription = null,
            modifier = Modifier.size(VpnIconSize.lg),
            tint = MaterialTheme.colorScheme.tertiary,
        )
    }
}
