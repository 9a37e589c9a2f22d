/*
 * Holds fixed composable lambdas for the free allowance dialogs. These are a decline button label
 * read from string resources and two large decorative icons: a smartphone tinted with the accent
 * ink and an information circle tinted with the secondary text colour. Each is one stored value,
 * so callers get the same lambda instance on every composition.
 */
package com.brivofen.ui.whitelist

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.informationCircle
import com.brivofen.ui.icons.smartphone
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.whitelist_free_decline
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsWhitelistFreeAllowanceDialogs {
    /**
     * The RowScope receiver lets this be passed as button content. The label text is resolved when
     * it composes, not stored.
     */
    val declineLabel: @Composable RowScope.() -> Unit = { ->
        Text(
            text = stringResource(Res.string.whitelist_free_decline),
        )
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it.
     */
    val smartphoneIcon: @Composable () -> Unit = {
        Icon(
            imageVector = HugeIcons.smartphone,
            contentDescription = null,
            modifier = Modifier.size(VpnIconSize.lg),
            tint = vpnColors().accentInk,
        )
    }

    val informationCircleIcon: @Composable () -> Unit = {
        Icon(
            imageVector = HugeIcons.informationCircle,
            contentDescription = null,
            modifier = Modifier.size(VpnIconSize.lg),
            tint = vpnColors().textSecondary,
        )
    }
}
