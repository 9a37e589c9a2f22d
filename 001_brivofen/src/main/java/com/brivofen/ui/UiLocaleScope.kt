package com.brivofen.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.key
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.brivofen.ui.settings.UiLanguageOption

/**
 * Applies the UI language preference to the Compose subtree it wraps.
 *
 * - Arabic sets [LayoutDirection.Rtl]: the UI mirrors.
 * - System leaves the layout direction untouched.
 * - Every other option sets [LayoutDirection.Ltr].
 */
@Composable
fun UiLocaleScope(
    option: UiLanguageOption,
    content: @Composable () -> Unit,
) {
    // A fresh composition per language.
    key(option) {
        // Inside key(option), changing the language discards and rebuilds this subtree, so its
        // remembered state resets. Only SYSTEM yields null.
        val layoutDirection = when (option) {
            // System keeps the inherited direction; Arabic mirrors the UI.
            UiLanguageOption.SYSTEM, UiLanguageOption.ARABIC -> {
                if (option == UiLanguageOption.ARABIC) LayoutDirection.Rtl else null
            }

            else -> LayoutDirection.Ltr
        }
        if (layoutDirection != null) {
            CompositionLocalProvider(
                LocalLayoutDirection provides layoutDirection,
                content = content,
            )
        } else {
            // With no provider, the parent's LocalLayoutDirection is kept.
            content()
        }
    }
}
