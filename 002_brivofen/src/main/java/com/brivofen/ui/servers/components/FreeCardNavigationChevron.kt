/*
 * Draws a decorative right-pointing arrow icon after a small gap, emitted as two sibling elements
 * so it can trail other content inside the caller's row.
 */
package com.brivofen.ui.servers.components

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.icons.ArrowRight01
import com.brivofen.ui.icons.HugeIcons

@Composable
internal fun FreeCardNavigationChevron() {
    // The gap comes first so the arrow stays spaced away from whatever precedes it.
    Spacer(Modifier.width(VpnSpacing.sm))
    // A null content description makes accessibility services skip the icon and treat it as
    // decoration.
    Icon(
        imageVector = HugeIcons.ArrowRight01,
        contentDescription = null,
        modifier = Modifier.size(VpnIconSize.md),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}
