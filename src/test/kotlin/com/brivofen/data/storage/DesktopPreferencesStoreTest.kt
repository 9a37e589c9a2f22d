/*
 * Checks that DesktopPreferencesStore gives defaults for unset keys and shows writes both in its
 * flows and in a new store on the same file. It also checks that a corrupt file is read as empty
 * and overwritten by the next write.
 */
package com.brivofen.data.storage

import java.io.File
import java.nio.file.Files
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking

class DesktopPreferencesStoreTest {

    /**
     * The file sits in a fresh temp directory and is not created here, so the first store starts
     * with no file at all.
     */
    private val file = File(Files.createTempDirectory("prefs").toFile(), "theme_preferences.json")

    @Test
    fun `written values reach the flows and a new store on the same file`() = runBlocking {
        val store = DesktopPreferencesStore(file)
        assertEquals(true, store.booleanFlow("shown", true).first())
        assertNull(store.stringFlow("theme").first())

        store.putBoolean("shown", false)
        store.putString("theme", "DARK")
        assertEquals(false, store.booleanFlow("shown", true).first())

        val reopened = DesktopPreferencesStore(file)
        assertEquals(false, reopened.getBoolean("shown", true))
        assertEquals("DARK", reopened.stringFlow("theme").first())
    }

    @Test
    fun `an unreadable file starts empty and the next write replaces it`() = runBlocking {
        file.writeText("{not json")
        val store = DesktopPreferencesStore(file)
        assertNull(store.getString("theme"))

        store.putString("theme", "LIGHT")
        assertEquals("LIGHT", DesktopPreferencesStore(file).getString("theme"))
    }
}
