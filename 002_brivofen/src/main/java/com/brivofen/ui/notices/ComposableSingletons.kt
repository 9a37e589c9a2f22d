/*
 * Holds one shared composable lambda that draws the dismiss icon, so every caller reuses the same
 * instance. The icon reads its content description from a string resource in the current
 * composition and takes its tint from the theme's onSurfaceVariant color.
 */
@file:Suppress("ktlint:standard:function-naming")

package com.brivofen.ui.notices

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.jetbrains.compose.resources.stringResource
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.icons.Cancel01
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.error_action_dismiss

internal object ComposableSingletons {
    /** Dismiss icon shown on a notice card. */
    val dismissIcon: @Composable () -> Unit = @androidx.compose.runtime.Composable {
        // Positional arguments, in order: the image vector, the accessibility description, the
        // size modifier, and the tint.
        Icon(
            HugeIcons.Cancel01,
            stringResource(Res.string.error_action_dismiss),
            Modifier.size(VpnIconSize.sm),
            MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
