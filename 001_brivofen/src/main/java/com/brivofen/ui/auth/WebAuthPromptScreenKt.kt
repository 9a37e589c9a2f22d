/*
 * Builds the two outlined secondary sign-in buttons for the auth screen and the Google and Apple
 * glyph row shown inside the web one. Each button makes its own remembered
 * MutableInteractionSource and passes it both to OutlinedButton and to pressScale, so a press
 * shrinks the button to 96%. The web button keeps its border and colours while loading but drops
 * clicks and dims its contents. The device-code button relies only on the enabled flag.
 */
package com.brivofen.ui.auth

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.auth_sign_in_with_account
import com.brivofen.ui.resources.auth_sign_in_with_browser_code
import org.jetbrains.compose.resources.stringResource
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.apple
import com.brivofen.ui.icons.google

/** Size of the Google/Apple brand glyphs. */
private val ProviderGlyphSize = 24.dp

/** Outlined secondary entry for signing in through the web; clicks are ignored while disabled or loading. */
@Composable
internal fun WebSignInEntry(isLoading: Boolean, enabled: Boolean, onSignIn: () -> Unit) {
    // Shared interaction source so pressScale() reacts to the button's presses.
    val interactionSource = remember { MutableInteractionSource() }
    // The button is disabled only by enabled, not by isLoading, so the click lambda re-checks
    // both. The lambda is remembered with all three values as keys, so a new one is created only
    // when one of them changes.
    OutlinedButton(
        onClick = remember(enabled, isLoading, onSignIn) {
            {
                // With enabled = true and isLoading = true, the button still looks enabled, but a
                // click is dropped and onSignIn is not called.
                if (enabled && !isLoading) {
                    onSignIn()
                }
            }
        },
        modifier = Modifier.fillMaxWidth().heightIn(min = AuthButtonHeight).pressScale(0.96f, interactionSource),
        enabled = enabled,
        shape = VpnRadius.unifiedShape,
        border = BorderStroke(OutlineBorderWidth, AuthSecondaryBorder),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = AuthTitle, disabledContentColor = AuthMessage),
        interactionSource = interactionSource,
    ) {
        // Uses the same test as the click guard, so the glyphs and label dim to AuthMessage while
        // loading. The button's own disabled colours don't apply then, because enabled is still
        // true.
        val active = enabled && !isLoading
        ProviderGlyphs(enabled = active)
        Spacer(Modifier.width(VpnSpacing.sm))
        // The colour is set explicitly because the button's contentColor would stay AuthTitle
        // during loading.
        Text(
            stringResource(Res.string.auth_sign_in_with_account),
            color = if (active) AuthTitle else AuthMessage,
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Outlined secondary entry for signing in with a device code. */
@Composable
internal fun DeviceSignInEntry(enabled: Boolean, onSignIn: () -> Unit) {
    val interactionSource = remember { MutableInteractionSource() }
    // There is no loading guard here: every click goes straight to onSignIn whenever enabled is
    // true.
    OutlinedButton(
        onClick = onSignIn,
        modifier = Modifier.fillMaxWidth().heightIn(min = AuthButtonHeight).pressScale(0.96f, interactionSource),
        enabled = enabled,
        shape = VpnRadius.unifiedShape,
        border = BorderStroke(OutlineBorderWidth, AuthSecondaryBorder),
        colors = ButtonDefaults.outlinedButtonColors(contentColor = AuthTitle, disabledContentColor = AuthMessage),
        interactionSource = interactionSource,
    ) {
        Text(
            stringResource(Res.string.auth_sign_in_with_browser_code),
            fontWeight = FontWeight.Bold,
        )
    }
}

/** Google + Apple brand glyphs at a uniform size. */
@Composable
internal fun ProviderGlyphs(enabled: Boolean) {
    // Google keeps its own colours and fades to 60% alpha when not enabled, for example during
    // loading in WebSignInEntry.
    Image(
        imageVector = HugeIcons.google,
        contentDescription = null,
        modifier = Modifier.size(ProviderGlyphSize).alpha(if (enabled) 1f else 0.6f),
    )
    Spacer(Modifier.width(VpnSpacing.sm))
    // Apple is tinted to follow the button label; Google keeps its colours and only fades when disabled.
    Icon(
        imageVector = HugeIcons.apple,
        contentDescription = null,
        modifier = Modifier.size(ProviderGlyphSize),
        tint = if (enabled) AuthTitle else AuthMessage,
    )
}
