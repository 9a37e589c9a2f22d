package com.brivofen.ui.platform.update

import com.brivofen.ui.util.UiLog
import java.security.GeneralSecurityException
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.util.Base64

/**
 * The trust root of the desktop self-updater: the Ed25519 public key baked
 * into the build, together with a signature over [SELF_TEST_MESSAGE] made
 * with the same key.
 *
 * Trust decisions:
 * - Every verification is prefixed with the domain-separating [CONTEXT].
 * - The baked key must verify its own self-test signature before it is
 *   trusted for anything else.
 * - A placeholder or malformed key leaves the updater OFF; the running
 *   build never guesses its way into installing anything.
 */
class UpdateSignature(
    publicKeyBase64: String,
    selfTestBase64: String,
) {
    // Decoded once; null when the baked value is malformed or has the wrong length.
    private val publicKeyBytes: ByteArray? = publicKeyBase64.decodeFixed(KEY_BYTES)
    private val selfTestBytes: ByteArray? = selfTestBase64.decodeFixed(SIGNATURE_BYTES)

    /** Evaluated once on first demand; the verdict cannot change for the
     *  lifetime of the running build, and its log line is emitted only at
     *  that single evaluation. */
    val isTrustworthy: Boolean by lazy { evaluateTrust() }

    /** True only when the trust root is sane AND [signature] verifies
     *  [payload] against the baked key. */
    fun verify(
        payload: ByteArray,
        signature: ByteArray,
    ): Boolean = isTrustworthy && verifyWith(publicKeyBytes ?: return false, payload, signature)

    /**
     * Each refusal logs its own line, so a disabled updater says whether the key was missing, a
     * placeholder or failing its self-test. Only after the cheap checks pass does the provider get
     * involved.
     */
    private fun evaluateTrust(): Boolean {
        val key = publicKeyBytes
        val signature = selfTestBytes
        if (key == null || signature == null) {
            UiLog.w("UpdateSignature: no usable signing key in this build — the self-updater stays off")
            return false
        }
        if (key.isDegenerate()) {
            UiLog.e(null, "UpdateSignature: the baked key is a placeholder, not a key — the self-updater stays off")
            return false
        }
        // The self-test goes through verifyWith, so the baked signature must cover CONTEXT
        // followed by SELF_TEST_MESSAGE, exactly like a real payload.
        val ok =
            verifyWith(
                key,
                SELF_TEST_MESSAGE.encodeToByteArray(),
                signature,
            )
        if (!ok) {
            UiLog.e(
                null,
                "UpdateSignature: the baked key failed its own self-test — the self-updater stays off",
            )
        }
        return ok
    }

    private fun verifyWith(
        key: ByteArray,
        payload: ByteArray,
        signature: ByteArray,
    ): Boolean {
        // An Ed25519 signature is exactly 64 bytes; any other length is
        // refused before it reaches the provider.
        if (signature.size != SIGNATURE_BYTES) return false
        // GeneralSecurityException also covers a runtime without Ed25519 support or a key the
        // factory rejects, so those become a refusal rather than a crash.
        return try {
            // A fresh verifier per call: a Signature carries state from initVerify to verify, so a
            // shared one would need locking.
            val verifier = Signature.getInstance(ALGORITHM)
            verifier.initVerify(key.toPublicKey())
            // The bytes checked are CONTEXT then payload, in that order; a signer must feed the
            // same prefix first or no signature will match.
            verifier.update(CONTEXT)
            verifier.update(payload)
            verifier.verify(signature)
        } catch (e: GeneralSecurityException) {
            // Every verification failure is a refusal.
            UiLog.w("UpdateSignature: verification failed (${e.message})")
            false
        }
    }

    /** JCA has no "raw Ed25519 key" API: going in costs a fixed 12-byte
     *  X.509 prefix. */
    private fun ByteArray.toPublicKey(): PublicKey =
        KeyFactory.getInstance(ALGORITHM).generatePublic(
            X509EncodedKeySpec(ED25519_SPKI_PREFIX + this),
        )

    private companion object {
        private const val ALGORITHM = "Ed25519"
        // Raw key length; with the 12-byte prefix the encoded key spec handed to the factory is 44
        // bytes.
        private const val KEY_BYTES = 32
        private const val SIGNATURE_BYTES = 64

        /** Domain-separation prefix fed to the verifier ahead of every payload. */
        private val CONTEXT = "vaultvpn/desktop-update/v1\n".encodeToByteArray()

        /** The message the baked self-test signature must verify under the baked key. */
        private const val SELF_TEST_MESSAGE = "vaultvpn/desktop-update/self-test/v1"

        /** SPKI `SubjectPublicKeyInfo` header for a raw 32-byte Ed25519 key. */
        private val ED25519_SPKI_PREFIX =
            byteArrayOf(
                0x30, 0x2A, 0x30, 0x05, 0x06, 0x03, 0x2B, 0x65, 0x70, 0x03, 0x21, 0x00,
            )

        /**
         * Placeholder shapes that are never accepted as a key: the all-zero
         * key, and the key `(1, 0, …, 0)`.
         */
        private val DEGENERATE_KEYS =
            listOf(
                ByteArray(KEY_BYTES),
                ByteArray(KEY_BYTES).also { it[0] = 1 },
            )

        /** Decodes [this] and requires exactly [byteCount] bytes. Returns
         *  `null` (not throws) for any malformed input — a broken baked
         *  value must leave the updater OFF rather than crash the process at
         *  startup. */
        private fun String.decodeFixed(byteCount: Int): ByteArray? =
            runCatching { Base64.getDecoder().decode(trim()) }.getOrNull()
                ?.takeIf { it.size == byteCount }

        // MessageDigest.isEqual returns false for arrays of different lengths, so only exact
        // 32-byte matches count.
        private fun ByteArray.isDegenerate(): Boolean = DEGENERATE_KEYS.any { MessageDigest.isEqual(it, this) }
    }
}
