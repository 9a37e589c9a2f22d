/*
 * Renders a controlled single-line Material 3 text field styled as a search bar: it always shows
 * the caller's query, and every keystroke goes only to onQueryChange, so a caller that drops the
 * edit leaves the text unchanged. The focus requester is chained into the modifier only when one
 * is passed. Otherwise an empty Modifier is chained, so the caller's modifier and the full width
 * are applied in both cases.
 */
package com.brivofen.ui.components

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.style.TextOverflow
import com.brivofen.ui.designsystem.VpnIconSize
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.vpnColors

/**
 * One-line search field on the subdued surface, showing [placeholder] while [query] is empty.
 * A [focusRequester], when given, lets the screen move focus into the field.
 */
@Composable
fun VpnSearchBar(
    query: String,
    onQueryChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    shape: Shape = VpnRadius.unifiedShape,
    focusRequester: FocusRequester? = null,
) {
    // Read once per composition, so both container colours below follow the flavour VpnTheme
    // provided for vpnColors.
    val colors = vpnColors()
    // Focused and unfocused containers share surfaceVariant, and both indicator lines are
    // transparent, so gaining focus changes neither the fill nor draws an underline. The given
    // shape clips the container.
    TextField(
        value = query,
        onValueChange = onQueryChange,
        modifier = modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier),
        placeholder = { Text(text = placeholder, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        // The field's placeholder already names it, so the glyph is decorative.
        leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, modifier = Modifier.size(VpnIconSize.md)) },
        singleLine = true,
        shape = shape,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = colors.surfaceVariant,
            unfocusedContainerColor = colors.surfaceVariant,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
        ),
    )
}
