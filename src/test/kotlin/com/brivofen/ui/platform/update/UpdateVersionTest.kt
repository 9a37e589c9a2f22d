/*
 * Checks UpdateVersion.isNewer(candidate, current): components compare as numbers, a release
 * outranks its own pre-release, and a shorter or non-numeric version is never newer.
 */
package com.brivofen.ui.platform.update

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class UpdateVersionTest {

    @Test
    fun `only a strictly newer orderable version is an update`() {
        assertTrue(UpdateVersion.isNewer("1.10.0", "1.9.9"))
        assertTrue(UpdateVersion.isNewer("1.4.0-beta", "1.3.6"))
        assertTrue(UpdateVersion.isNewer("1.4.0", "1.4.0-beta"))
        assertFalse(UpdateVersion.isNewer("1.4", "1.4.0"))
        assertFalse(UpdateVersion.isNewer("1.3.6", "1.4.0-beta"))
        assertFalse(UpdateVersion.isNewer("2.a.0", "1.0.0"))
    }
}
