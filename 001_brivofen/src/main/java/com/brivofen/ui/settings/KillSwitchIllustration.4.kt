/*
 * Draws a static mock of settings rows for an illustration. MockGroup gives its content a
 * full-width card with rounded corners, and MockToggleRow places a label beside MockSwitch at a
 * height the caller chooses.
 */
package com.brivofen.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors

@Composable private fun MockGroup(content: @Composable ColumnScope.() -> Unit) {
  // Clipping comes before the background, so the fill follows the 12dp corners.
  Column(
    Modifier
      .fillMaxWidth()
      .clip(RoundedCornerShape(12.dp))
      .background(vpnColors().surfaceVariant),
    content = content,
  )
}

@Composable private fun MockToggleRow(
  label: String,
  progress: Float,
  height: Dp,
) {
  // The row keeps this height whatever the text length, so a two-line label must fit within it.
  Row(
    Modifier
      .fillMaxWidth()
      .height(height)
      .padding(horizontal = ROW_PADDING),
    verticalAlignment = Alignment.CenterVertically,
  ) {
    // weight(1f) gives the label the width left after the spacer and switch. Longer text wraps to
    // two lines, then ends in an ellipsis.
    Text(
      text = label,
      style = MaterialTheme.typography.bodySmall,
      color = vpnColors().textPrimary,
      modifier = Modifier.weight(1f),
      maxLines = 2,
      overflow = TextOverflow.Ellipsis,
    )
    Spacer(Modifier.width(VpnSpacing.sm))
    // The row hands progress on unchanged.
    MockSwitch(progress)
  }
}
