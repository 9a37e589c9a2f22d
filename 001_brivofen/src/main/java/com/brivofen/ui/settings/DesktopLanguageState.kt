package com.brivofen.ui.settings

import com.brivofen.data.storage.writeFileAtomically
import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopAppPaths
import java.io.File
import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * App-wide desktop language override.
 *
 * The chosen language is applied by rewriting the JVM default [Locale]. The choice is
 * persisted as a small plain-text marker, written atomically and read defensively: a
 * missing or unreadable marker falls back to the system default captured at start-up.
 */
internal object DesktopLanguageState {
    /**
     * Captured when the object initialises, before init applies the stored choice, so SYSTEM can
     * restore the real defaults. These must stay above state and init, which run in declaration
     * order.
     */
    private val systemDefault: Locale = Locale.getDefault()
    private val systemDisplay: Locale = Locale.getDefault(Locale.Category.DISPLAY)
    private val systemFormat: Locale = Locale.getDefault(Locale.Category.FORMAT)

    private val state = MutableStateFlow(readPersisted())

    val selected: StateFlow<UiLanguageOption> = state.asStateFlow()

    init {
        applyLocale(state.value)
    }

    /**
     * The choice is persisted first, but a failed write is only logged, so the locale still
     * changes for this session.
     */
    fun select(option: UiLanguageOption) {
        persist(option)
        applyLocale(option)
        state.value = option
    }

    private fun applyLocale(option: UiLanguageOption) {
        val tag = option.tag
        if (tag == null) {
            // Follow the system: restore the JVM defaults captured at start-up.
            Locale.setDefault(systemDefault)
            Locale.setDefault(Locale.Category.DISPLAY, systemDisplay)
            Locale.setDefault(Locale.Category.FORMAT, systemFormat)
        } else {
            // setDefault(Locale) also sets the DISPLAY and FORMAT defaults.
            Locale.setDefault(Locale.forLanguageTag(tag))
        }
    }

    private fun readPersisted(): UiLanguageOption {
        val stored = runCatching {
            storageFile().takeIf { it.isFile }?.readText()
        }.onFailure { UiLog.w("DesktopLanguageState: could not read the stored language (${it.message})") }
            .getOrNull()
            ?.trim()
            .orEmpty()
        // Case-insensitive prefix match: stored "en-GB" matches an option tagged "en", and the
        // first matching entry wins. An empty or missing file, or no match, yields SYSTEM.
        return UiLanguageOption.entries.firstOrNull { option ->
            option.tag?.let { stored.startsWith(it, ignoreCase = true) } ?: false
        } ?: UiLanguageOption.SYSTEM
    }

    private fun persist(option: UiLanguageOption) {
        try {
            val target = storageFile()
            target.writeFileAtomically(option.tag ?: SYSTEM_MARKER)
        } catch (e: IOException) {
            UiLog.e(e, "DesktopLanguageState: could not persist the language choice")
        }
    }

    private fun storageFile(): File = File(DesktopAppPaths.subdir(STORAGE_DIR), STORAGE_FILE)

    private const val STORAGE_DIR = "locale"
    private const val STORAGE_FILE = "ui-language"
    private const val SYSTEM_MARKER = "system"
}
