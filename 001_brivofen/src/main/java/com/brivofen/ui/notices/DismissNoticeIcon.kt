/*
 * Draws the small dismiss cross used on notices, tinted with the theme's onSurfaceVariant colour.
 */
package com.brivofen.ui.notices

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.icons.Cancel01
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.error_action_dismiss
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun DismissNoticeIcon() {
    val dismiss_label = stringResource(Res.string.error_action_dismiss)
    // The localized dismiss string serves as the content description, so screen readers announce
    // the icon's action.
    Icon(
        HugeIcons.Cancel01,
        contentDescription = dismiss_label,
        modifier = Modifier.size(VpnIconSize.sm),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
