/*
 * Suspending extension that stores the haptics on/off choice through the graph's preferences.
 */
package com.brivofen.ui.navigation

import com.brivofen.ui.di.UiGraph

internal suspend fun UiGraph.setHapticsEnabled(enabled: Boolean) {
    hapticsPreferences.setEnabled(enabled)
}
