/*
 * Draws a one-line, bold section title across the full width, inset by the shared spacing tokens.
 * Only the start inset can be changed by the caller; the top, end and bottom insets are fixed.
 */
package com.brivofen.ui.designsystem.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow

import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing

/**
 * startPadding defaults to the section-header start token, so a caller only passes it to line a
 * header up with other content.
 */
@Composable
fun VpnSectionHeader(
    title: String,
    modifier: Modifier = Modifier,
    startPadding: androidx.compose.ui.unit.Dp = VpnScreenPadding.sectionHeaderStart,
) {
    // The padding is chained after the caller's modifier, so the caller's modifiers apply outside
    // these insets.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(
                start = startPadding,
                top = VpnSpacing.md,
                end = VpnScreenPadding.horizontal,
                bottom = VpnSpacing.sm,
            ),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // weight(1f) gives the text the row's remaining width, so a long title is cut with an
        // ellipsis at the end inset.
        Text(
            text = title,
            style = MaterialTheme.typography.headlineMedium,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
