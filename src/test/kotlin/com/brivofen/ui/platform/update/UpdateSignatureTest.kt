/*
 * Checks UpdateSignature. A key counts as trustworthy only when its self-test signature verifies.
 * verify then accepts a payload only with a signature from that same key over the context line
 * plus exactly that payload. A key whose self-test fails rejects even genuine signatures.
 */
package com.brivofen.ui.platform.update

import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.Signature
import java.util.Base64
import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class UpdateSignatureTest {

    /**
     * Signed ahead of every payload by sign below.
     */
    private val context = "vaultvpn/desktop-update/v1\n".encodeToByteArray()
    private val selfTest = "vaultvpn/desktop-update/self-test/v1".encodeToByteArray()

    private fun keyPair(): KeyPair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()

    private fun KeyPair.sign(payload: ByteArray): ByteArray =
        Signature.getInstance("Ed25519").run {
            initSign(private)
            update(context)
            update(payload)
            sign()
        }

    /** The raw 32-byte key is the tail of its X.509 encoding. */
    private fun KeyPair.signature(selfTestBy: KeyPair = this): UpdateSignature {
        val encoder = Base64.getEncoder()
        return UpdateSignature(
            encoder.encodeToString(public.encoded.takeLast(32).toByteArray()),
            encoder.encodeToString(selfTestBy.sign(selfTest)),
        )
    }

    @Test
    fun `a payload verifies only with its own signature under the baked key`() {
        val keys = keyPair()
        val signature = keys.signature()
        val manifest = """{"schema":1,"version":"2.0.0"}""".encodeToByteArray()

        assertTrue(signature.isTrustworthy)
        assertTrue(signature.verify(manifest, keys.sign(manifest)))
        // One appended space breaks the signature.
        assertFalse(signature.verify(manifest + ' '.code.toByte(), keys.sign(manifest)))
        // A well-formed signature from a fresh key pair is refused.
        assertFalse(signature.verify(manifest, keyPair().sign(manifest)))
    }

    @Test
    fun `a key that fails its self-test is trusted for nothing`() {
        val keys = keyPair()
        val signature = keys.signature(selfTestBy = keyPair())
        val manifest = "{}".encodeToByteArray()

        assertFalse(signature.isTrustworthy)
        // The payload signature is genuine, yet verify still refuses it because the self-test
        // failed.
        assertFalse(signature.verify(manifest, keys.sign(manifest)))
        assertFalse(UpdateSignature("", "").isTrustworthy)
    }
}
