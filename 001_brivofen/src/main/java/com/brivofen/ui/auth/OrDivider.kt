/*
 * Draws two pieces of the auth screens: an "or" separator, with a label between two divider lines,
 * and a back button. Both take their colours from the shared auth styling values. Neither keeps
 * any state. The back button appears only when a handler is given and the screen is not at the
 * created stage.
 */
package com.brivofen.ui.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.icons.ArrowLeft01
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.auth_or
import com.brivofen.ui.resources.cd_back
import org.jetbrains.compose.resources.stringResource

@Composable
internal fun OrDivider() {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Each divider has weight 1f, so the two lines split the width left after the label and
        // its padding. For example, if the label takes 60dp of a 360dp row, each line gets 150dp.
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            thickness = OutlineBorderWidth,
            color = AuthSecondaryBorder
        )
        // The Row's CenterVertically setting lines the label up with the middle of the divider
        // lines.
        Text(
            text = stringResource(Res.string.auth_or),
            modifier = Modifier.padding(horizontal = VpnSpacing.md),
            color = AuthMessage,
            style = MaterialTheme.typography.labelMedium
        )
        HorizontalDivider(
            modifier = Modifier.weight(1f),
            thickness = OutlineBorderWidth,
            color = AuthSecondaryBorder
        )
    }
}

/**
 * Platform back affordance. Only renders when a caller supplies an [onBack] handler, and stays
 * hidden on the created stage. The button is padded by the horizontal and top safe-drawing insets.
 */
@Composable
internal fun AuthBackAffordance(
    onBack: (() -> Unit)?,
    isCreatedStage: Boolean,
    modifier: Modifier = Modifier
) {
    val callback = onBack
    // The null check narrows callback to non-null for onClick. Returning early emits nothing, so
    // the modifier takes up no space.
    if (callback == null || isCreatedStage) return
    // The insets leave out the bottom, so only the sides and the top keep the button out from
    // under system bars or cutouts.
    IconButton(
        onClick = callback,
        modifier = modifier.windowInsetsPadding(
            WindowInsets.safeDrawing.only(WindowInsetsSides.Horizontal + WindowInsetsSides.Top)
        )
    ) {
        Icon(HugeIcons.ArrowLeft01, contentDescription = stringResource(Res.string.cd_back), tint = AuthTitle)
    }
}
