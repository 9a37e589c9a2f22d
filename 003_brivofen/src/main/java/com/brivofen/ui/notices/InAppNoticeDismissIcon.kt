/*
 * Draws the small cancel glyph used to close an in-app notice, sized from the design system's
 * small icon size.
 */
package com.brivofen.ui.notices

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

/**
 * Dismiss icon for in-app notices.
 */
@Composable
internal fun InAppNoticeDismissIcon() {
    // The tint is read from the current theme's onSurfaceVariant color, so it follows the active
    // color scheme, and screen readers announce the localized description.
    Icon(
        imageVector = HugeIcons.cancel01,
        contentDescription = stringResource(Res.string.error_action_dismiss),
        modifier = Modifier.size(VpnIconSize.sm),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
