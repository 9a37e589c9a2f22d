/*
 * Captures the UI graph and one theme choice; each invocation stores that fixed choice through the
 * graph's theme preferences.
 */
package com.brivofen.ui.navigation

import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.di.UiGraph
import kotlinx.coroutines.CoroutineScope

/** SharedBrivoFenRoot action that saves the chosen theme. */
internal class ThemeOptionSaver(
    private val graph: UiGraph,
    private val option: ThemeOption,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        graph.themePreferences.setTheme(option)
    }
}
