package com.brivofen.ui.platform.menubar

import com.brivofen.data.storage.DesktopPreferencesStore
import com.brivofen.ui.di.DesktopUiGraph
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Whether the menu-bar / notification-area presence is shown.
 */
object MenuBarExtraPreferences {
    private const val SUITE = "menu_bar_preferences"
    private const val SHOWN_KEY = "menu_bar_extra_shown"
    private const val STILL_RUNNING_NOTICE_KEY = "notification_area_still_running_shown"

    const val DEFAULT_SHOWN = true

    private val store by lazy { DesktopPreferencesStore.shared(SUITE) }

    val shownFlow: Flow<Boolean> by lazy { store.booleanFlow(SHOWN_KEY, DEFAULT_SHOWN) }

    fun setShown(shown: Boolean) {
        // The write runs on appScope, so this returns before the value is stored and shownFlow
        // changes only afterwards.
        DesktopUiGraph.appScope.launch { store.putBoolean(SHOWN_KEY, shown) }
    }

    /**
     * Returns true only the first time the still-running notice is taken; the flag is then
     * persisted and later calls return false.
     */
    suspend fun takeStillRunningNotice(): Boolean {
        // A missing key reads as false, so the first call on a fresh store returns true.
        val shown = store.booleanFlow(STILL_RUNNING_NOTICE_KEY, false).first()
        if (shown) return false
        store.putBoolean(STILL_RUNNING_NOTICE_KEY, true)
        return true
    }
}
