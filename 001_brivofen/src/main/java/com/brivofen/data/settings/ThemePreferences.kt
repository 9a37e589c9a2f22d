package com.brivofen.data.settings

import com.brivofen.data.storage.PreferencesStore

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** The app's colour scheme: follow the system, or always light or dark. */
enum class ThemeOption { SYSTEM, LIGHT, DARK }

/** The chosen [ThemeOption], stored by name; [ThemeOption.SYSTEM] until one is chosen. */
class ThemePreferences(private val store: PreferencesStore) {

    val themeFlow: Flow<ThemeOption> = store.stringFlow(KEY_THEME).map { name ->
        ThemeOption.entries.firstOrNull { it.name == name } ?: ThemeOption.SYSTEM
    }

    suspend fun setTheme(option: ThemeOption) = store.putString(KEY_THEME, option.name)

    private companion object {
        const val KEY_THEME = "theme"
    }
}
