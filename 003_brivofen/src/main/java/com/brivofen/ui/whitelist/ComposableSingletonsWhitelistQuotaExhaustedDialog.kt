/*
 * Holds two stored composable lambdas for the quota exhausted dialog. Each draws the same large
 * alert icon, tinted with the error status ink and marked decorative by a null content
 * description.
 */
package com.brivofen.ui.whitelist

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.alert02

internal object ComposableSingletonsWhitelistQuotaExhaustedDialog {
    val firstAlertIcon: @Composable () -> Unit = {
        Icon(
            imageVector = HugeIcons.alert02,
            contentDescription = null,
            modifier = Modifier.size(VpnIconSize.lg),
            tint = vpnColors().statusErrorInk,
        )
    }

    /**
     * Draws the same icon as firstAlertIcon but is a separate value, so it is a distinct lambda
     * instance.
     */
    val secondAlertIcon: @Composable () -> Unit = {
        Icon(
            imageVector = HugeIcons.alert02,
            contentDescription = null,
            modifier = Modifier.size(VpnIconSize.lg),
            tint = vpnColors().statusErrorInk,
        )
    }
}
