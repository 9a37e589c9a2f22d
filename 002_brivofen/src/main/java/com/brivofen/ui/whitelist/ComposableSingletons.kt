package com.brivofen.ui.whitelist

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.Alert02
import com.brivofen.ui.icons.HugeIcons

// Error icon shown in the quota-exhausted dialog.
internal val alertIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = HugeIcons.Alert02,
        contentDescription = null,
        modifier = Modifier.size(VpnIconSize.lg),
        tint = vpnColors().statusErrorInk,
    )
}
