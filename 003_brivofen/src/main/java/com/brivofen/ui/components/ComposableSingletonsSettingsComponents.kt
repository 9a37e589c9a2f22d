/*
 * Keeps one empty row-scoped composable lambda, created once, for settings components to reuse as
 * empty row content.
 */
package com.brivofen.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable

internal object ComposableSingletonsSettingsComponents {
    // cached composable slot: empty RowScope content
    internal val rowScopeSlot: @Composable RowScope.() -> Unit = {}
}
