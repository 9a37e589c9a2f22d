/*
 * Checks that FileSecureStore keeps values for a new store on the same directory and that a
 * removal persists. The directory and its single file must carry owner-only POSIX permissions.
 */
package com.brivofen.data.storage

import java.io.File
import java.nio.file.Files
import java.nio.file.attribute.PosixFilePermissions
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class FileSecureStoreTest {

    @Test
    fun `secrets survive a new store and only the owner can read them`() {
        // The store directory does not exist yet, so the permissions checked below are the ones
        // set when it is created.
        val dir = File(Files.createTempDirectory("secure").toFile(), "secure")
        val store = FileSecureStore(dir)
        store.putString("access_token", "t-1")
        store.putString("refresh_token", "r-1")
        store.remove("refresh_token")

        val reopened = FileSecureStore(dir)
        assertEquals("t-1", reopened.getString("access_token"))
        assertNull(reopened.getString("refresh_token"))

        assertEquals("rwx------", PosixFilePermissions.toString(Files.getPosixFilePermissions(dir.toPath())))
        // single() also requires that the store keeps exactly one file in its directory.
        val file = dir.listFiles()!!.single()
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(file.toPath())))
    }
}
