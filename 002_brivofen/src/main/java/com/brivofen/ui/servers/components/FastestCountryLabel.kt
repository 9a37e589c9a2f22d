/*
 * Fills a Row with the localized fastest-country title followed by a chevron, so it can only be
 * called inside a Row's content.
 */
package com.brivofen.ui.servers.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_fastest_country
import org.jetbrains.compose.resources.stringResource

@Composable
fun RowScope.FastestCountryLabel() {
    // weight(1f) gives the text the width left after the chevron is measured, which keeps the
    // chevron at the row's end.
    Text(
        text = stringResource(Res.string.servers_fastest_country),
        style = MaterialTheme.typography.titleMedium,
        color = MaterialTheme.colorScheme.onSurface,
        modifier = Modifier.weight(1f),
        maxLines = 1,
    )
    FreeCardNavigationChevron()
}
