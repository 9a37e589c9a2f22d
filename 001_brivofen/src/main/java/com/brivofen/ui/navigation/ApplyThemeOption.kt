/*
 * Persists the chosen theme option through the UI graph's theme preferences.
 */
package com.brivofen.ui.navigation

import com.brivofen.data.settings.ThemeOption
import com.brivofen.ui.di.UiGraph

internal suspend fun applyThemeOption(graph: UiGraph, option: ThemeOption) {
    graph.themePreferences.setTheme(option)
}
