/*
 * Exercises UpdateChannel and UpdateStaging on real bytes. A local HTTP server plays several
 * mirrors, each serving a manifest and its Ed25519 signature. The channel must return the first
 * manifest whose signature verifies under the configured key and that is not served as HTML. A
 * second test checks that a staged installer is accepted only while both its size and its SHA-256
 * digest match the artifact.
 */
package com.brivofen.ui.platform.update

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.Signature
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlinx.coroutines.runBlocking

class UpdateChannelTest {

    private fun keyPair(): KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    /**
     * Signs the fixed context line and then the payload; a signature over the payload alone covers
     * a different message and would not verify.
     */
    private fun KeyPair.sign(payload: ByteArray): ByteArray =
        Signature.getInstance("Ed25519").run {
            initSign(private)
            update("vaultvpn/desktop-update/v1\n".encodeToByteArray())
            update(payload)
            sign()
        }

    /**
     * A minimal schema-1 manifest with no artifacts; only the version differs between mirrors.
     */
    private fun manifest(version: String) = """{"schema":1,"version":"$version","artifacts":[]}""".encodeToByteArray()

    @Test
    fun `the manifest comes from the first mirror whose signed answer verifies`() = runBlocking {
        val keys = keyPair()
        // The public key goes in as the last 32 bytes of its X.509 encoding, together with a
        // signature over the self-test message, which is what lets the key pass its self-test.
        val signature = UpdateSignature(
            Base64.getEncoder().encodeToString(keys.public.encoded.takeLast(32).toByteArray()),
            Base64.getEncoder().encodeToString(keys.sign("vaultvpn/desktop-update/self-test/v1".encodeToByteArray())),
        )
        // Each mirror serves the manifest and its signature, as (body, content type).
        val mirrors = mapOf(
            "forged" to Triple(manifest("9.0.0"), keyPair().sign(manifest("9.0.0")), "application/json"),
            "captive" to Triple(manifest("8.0.0"), keys.sign(manifest("8.0.0")), "text/html; charset=utf-8"),
            "good" to Triple(manifest("3.0.0"), keys.sign(manifest("3.0.0")), "application/json"),
        )
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                val (mirror, name) = exchange.requestURI.path.removePrefix("/").split('/')
                val (body, sig, type) = mirrors.getValue(mirror)
                // The first path segment picks the mirror and the second the file: a name ending
                // in .sig gets the signature, any other name gets the manifest body.
                val bytes = if (name.endsWith(".sig")) sig else body
                exchange.responseHeaders.add("Content-Type", type)
                exchange.sendResponseHeaders(200, bytes.size.toLong())
                exchange.responseBody.use { it.write(bytes) }
            }
            start()
        }
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            // The first argument lists two mirrors separated by a comma and the second adds one
            // more. forged fails because another key signed it. captive has a valid signature but
            // an HTML content type. That leaves good's 3.0.0.
            val channel = UpdateChannel("$base/forged,$base/captive", "$base/good", null, signature)
            assertEquals("3.0.0", channel.fetch()?.version)
            // With no mirror left that passes both checks, fetch returns null.
            assertNull(UpdateChannel("$base/forged", "$base/captive", null, signature).fetch())
        } finally {
            // Runs even when an assertion failed; stop(0) does not wait for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun `a staged installer is reused only while it matches the signed digest`() {
        val bytes = "installer bytes".encodeToByteArray()
        // Lowercase hex of the SHA-256, the form the artifact carries.
        val sha = MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
        val staged = Files.createTempFile("update", ".msi").toFile().apply { writeBytes(bytes) }
        val artifact = UpdateArtifact("windows", "amd64", "", listOf("https://cdn.example/a.msi"), bytes.size.toLong(), sha)

        assertEquals(staged, UpdateStaging.verifiedOrNull(staged, artifact))
        // Same length with one byte changed, so only the digest check can reject it.
        staged.writeBytes(bytes.copyOf().also { it[0] = 'J'.code.toByte() })
        assertNull(UpdateStaging.verifiedOrNull(staged, artifact))
        staged.writeBytes(bytes)
        // The bytes match again but the expected size is one larger, so size is checked on its own
        // as well.
        assertNull(UpdateStaging.verifiedOrNull(staged, artifact.copy(size = bytes.size + 1L)))
    }
}
