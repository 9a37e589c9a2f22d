/*
 * Checks UpdateManifest.parse and artifactFor. Parsing accepts only schema 1 with its required
 * fields and ignores unknown keys. Artifact selection takes the first entry for the OS and arch,
 * passing over entries with a plain-http URL or an uppercase digest.
 */
package com.brivofen.ui.platform.update

import com.brivofen.util.DesktopOs
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

class UpdateManifestTest {

    /**
     * 64 hex characters, the length of a SHA-256 digest written in hex.
     */
    private val sha = "ab".repeat(32)

    /**
     * Adds an unknown "future" key, so every parse also shows that extra keys are tolerated.
     */
    private fun manifest(schema: Int = 1, artifacts: String) =
        """{"schema":$schema,"version":"2.0.0","future":true,"artifacts":[$artifacts]}""".encodeToByteArray()

    private fun artifact(os: String, arch: String, url: String, digest: String = sha) =
        """{"os":"$os","arch":"$arch","urls":["$url"],"size":10,"sha256":"$digest"}"""

    @Test
    fun `only a well-formed schema-1 manifest is read`() {
        assertEquals("2.0.0", UpdateManifest.parse(manifest(artifacts = ""))?.version)
        assertNull(UpdateManifest.parse(manifest(schema = 2, artifacts = "")))
        // Schema 1 without a version or artifacts is refused.
        assertNull(UpdateManifest.parse("""{"schema":1}""".encodeToByteArray()))
        assertNull(UpdateManifest.parse("not json".encodeToByteArray()))
    }

    @Test
    fun `the first usable artifact for the os and arch is chosen`() {
        val parsed = UpdateManifest.parse(
            manifest(
                artifacts = listOf(
                    artifact("windows", "amd64", "http://plain.example/a.msi"),
                    artifact("windows", "amd64", "https://cdn.example/b.msi", digest = sha.uppercase()),
                    artifact("windows", "aarch64", "https://cdn.example/arm.msi"),
                    artifact("windows", "amd64", "https://cdn.example/c.msi"),
                    artifact("macos", "amd64", "https://cdn.example/d.dmg"),
                ).joinToString(","),
            ),
        )!!
        // Of the Windows amd64 entries, a.msi is skipped for its http URL and b.msi for its
        // uppercase digest, which leaves c.msi.
        assertEquals(listOf("https://cdn.example/c.msi"), parsed.artifactFor(DesktopOs.WINDOWS, "amd64")?.urls)
        assertEquals(listOf("https://cdn.example/d.dmg"), parsed.artifactFor(DesktopOs.MAC, "amd64")?.urls)
        // There is no aarch64 build for the Mac and nothing at all for OTHER, so both give null.
        assertNull(parsed.artifactFor(DesktopOs.MAC, "aarch64"))
        assertNull(parsed.artifactFor(DesktopOs.OTHER, "amd64"))
    }
}
