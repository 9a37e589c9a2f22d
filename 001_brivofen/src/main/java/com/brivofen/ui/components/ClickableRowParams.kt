/*
 * Bundles the inputs for one tappable row: title and click action are required, while icon,
 * subtitle and badge may be null.
 */
package com.brivofen.ui.components

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

data class ClickableRowParams(
    val title: String,
    val onClick: () -> Unit,
    val icon: ImageVector? = null,
    val subtitle: String? = null,
    val textColor: Color = Color.Unspecified,
    val badge: String? = null,
    val showChevron: Boolean = true,
    val badgeStyle: SettingsBadgeStyle = SettingsBadgeStyle.Filled,
)
