/*
 * Checks flag emoji conversion both ways, hour-minute-second formatting and IDN host conversion.
 */
package com.brivofen.util

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class UtilTest {

    @Test
    fun `country flags convert both ways`() {
        assertEquals("\uD83C\uDDEB\uD83C\uDDEE", countryCodeToFlag("fi"))
        assertEquals("FI", flagEmojiToIsoCode(countryCodeToFlag("FI")))
        assertEquals("", countryCodeToFlag("FIN"))
    }

    @Test
    fun `connection time and host names are formatted`() {
        // 3665 seconds is 1 hour, 1 minute and 5 seconds, with each part padded to two digits.
        assertEquals("01:01:05", formatDuration(3665))
        assertEquals("xn--e1afmkfd.xn--p1ai", idnToAscii("пример.рф"))
        assertNull(idnToAscii("bad_host.example"))
    }
}
