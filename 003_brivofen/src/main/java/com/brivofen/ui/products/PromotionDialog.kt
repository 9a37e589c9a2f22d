/*
 * Draws the close icon for the promotion dialog at the medium icon size, tinted with the Material
 * onSurface color.
 */
package com.brivofen.ui.products

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.cancel01
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.error_action_dismiss
import org.jetbrains.compose.resources.stringResource

@Composable
private fun PromotionDismissIcon() {
    // The localized dismiss string is its description, so screen readers announce the icon instead
    // of skipping it.
    Icon(
        imageVector = HugeIcons.cancel01,
        contentDescription = stringResource(Res.string.error_action_dismiss),
        modifier = Modifier.size(VpnIconSize.md),
        tint = MaterialTheme.colorScheme.onSurface,
    )
}
