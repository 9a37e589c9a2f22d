/*
 * Lays out a miniature screen for a settings illustration: a fixed-height header followed by
 * caller content in one column. The shared spacing constants set its padding and gaps, and the
 * header always comes before the content.
 */
package com.brivofen.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.vpnColors

/**
 * Applied only on the left and right; the top uses HEADER_TOP and the bottom gets no padding.
 */
private val SCREEN_PADDING = 12.dp
private val HEADER_TOP = 9.dp
/**
 * Spacing goes between the header and the content, and also between any children the content
 * places directly in this column.
 */
private val HEADER_GAP = 8.dp
/**
 * Header height is fixed whatever the title style or glyph size.
 */
private val HEADER_HEIGHT = 16.dp

// Mock screen: a header row (optional leading glyph and a single-line title) above a content slot.
@Composable
private fun MockScreenColumn(
    title: String,
    modifier: Modifier,
    leading: (@Composable () -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    val c = vpnColors()
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = SCREEN_PADDING)
            .padding(top = HEADER_TOP),
        verticalArrangement = Arrangement.spacedBy(HEADER_GAP),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(HEADER_HEIGHT),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // When null nothing is drawn, so the title starts at the left edge; no space is added
            // between glyph and title.
            leading?.invoke()
            Text(text = title, color = c.textPrimary, fontWeight = FontWeight.SemiBold, maxLines = 1, style = MaterialTheme.typography.titleMedium)
        }
        // Runs in this Column's scope, so the content's direct children stack below the header.
        content()
    }
}
