package com.brivofen.ui.resources

import java.util.Locale
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlinx.coroutines.test.runTest
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString

/**
 * Reads text through the accessors and the .cvr that tools/GenerateResources.java writes from
 * strings.xml, so a wrong record offset or size, or a broken plural record, fails here.
 */
class GeneratedStringsTest {
    @Test
    fun formatsAStringAndPicksPluralForms() = runTest {
        // The plural form follows the default locale's rules; English ones whatever the machine's is.
        val saved = Locale.getDefault()
        Locale.setDefault(Locale.ENGLISH)
        try {
            assertEquals("Connected to Amsterdam", getString(Res.string.servers_connected_to, "Amsterdam"))
            assertEquals("1 city", getPluralString(Res.plurals.servers_cities_plural, 1, 1))
            assertEquals("12 cities", getPluralString(Res.plurals.servers_cities_plural, 12, 12))
        } finally {
            Locale.setDefault(saved)
        }
    }
}
