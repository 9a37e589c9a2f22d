/*
 * Keeps two composable lambdas for screen scaffolds: an empty row-scoped slot and a back-arrow
 * icon whose content description is resolved from string resources each time it composes.
 */
package com.brivofen.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.brivofen.ui.icons.ArrowLeft01
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.cd_back
import org.jetbrains.compose.resources.stringResource

/**
 * Both vals are set once when the object loads, so every caller shares the same lambda instance.
 */
internal object ComposableSingletonsScreenScaffold {
    // cached composable slot: empty RowScope content
    internal val rowScopeSlot: @Composable RowScope.() -> Unit = {}
    // cached composable slot: Icon(imageVector, contentDescription)
    internal val backIcon: @Composable () -> Unit = { Icon(imageVector = HugeIcons.ArrowLeft01, contentDescription = stringResource(Res.string.cd_back)) }
}
