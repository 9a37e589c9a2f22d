package com.brivofen.ui.platform.update

import com.brivofen.ui.util.UiLog
import java.io.File
import java.security.DigestInputStream
import java.security.MessageDigest

/**
 * Stages downloaded installers. A download is streamed into a
 * [PART_SUFFIX]-suffixed file, its digest is compared with the signed
 * `sha256`, and only a matching file is renamed onto the artifact's real
 * name; a non-matching file is deleted.
 */
object UpdateStaging {
    /** Where the artifact is staged: the filename-safe basename of its first
     *  url under [workDir], or [FALLBACK_NAME] when nothing usable is left. */
    fun targetFor(
        artifact: UpdateArtifact,
        workDir: File,
    ): File {
        val fromUrl =
            artifact.httpsUrls
                .first()
                .substringAfterLast('/')
                .substringBefore('?')
        // Only filename-safe characters survive.
        val safe = fromUrl.filter { it.isLetterOrDigit() || it in SAFE_NAME_EXTRAS }
        // "My App (2).msi" filters to "MyApp2.msi"; an empty result or one longer than 100
        // characters falls back to FALLBACK_NAME.
        return File(workDir, safe.takeIf { it.length in 1..MAX_NAME_LENGTH } ?: FALLBACK_NAME)
    }

    /** The already-staged copy when it is a file of the expected size and
     *  still matches the signed `sha256`; lets a retry install without
     *  re-fetching. */
    fun verifiedOrNull(
        target: File,
        artifact: UpdateArtifact,
    ): File? {
        // Size is checked before hashing, so a truncated or foreign file is refused without being
        // read.
        if (!target.isFile || target.length() != artifact.size) return null
        val expected = hexToBytes(artifact.sha256) ?: return null
        val actual = sha256Of(target) ?: return null
        return target.takeIf { MessageDigest.isEqual(expected, actual) }
    }

    /**
     * Walks the artifact's urls in order; the first one whose bytes match
     * the signed digest wins, the download is renamed onto [target] and
     * [target] is returned. Nulls when none verifies.
     */
    suspend fun download(
        artifact: UpdateArtifact,
        target: File,
        onProgress: (Float) -> Unit,
    ): File? {
        // The part file sits beside the target, so the final rename stays inside one directory.
        val part = File(target.parentFile, target.name + PART_SUFFIX)
        // A `sha256` that is not hex is refused like a wrong digest.
        val expected = hexToBytes(artifact.sha256) ?: return null
        for (url in artifact.httpsUrls) {
            val digest =
                UpdateHttp.download(
                    url,
                    part,
                    artifact.size,
                    onProgress,
                )
            if (digest == null) {
                // Removed regardless, so the next url starts clean.
                part.delete()
                continue
            }
            if (!MessageDigest.isEqual(expected, digest)) {
                UiLog.e(null, "UpdateStaging: $url does not match the signed digest — discarded")
                part.delete()
                continue
            }
            // A digest-verified file replaces the target.
            target.delete()
            return if (part.renameTo(target)) target else null
        }
        return null
    }

    /**
     * Removes stale staged files from [workDir]: `.part` leftovers and
     * installers, except the one named like [keep]. Best-effort: a file that
     * refuses to go is logged and left.
     */
    fun prune(
        workDir: File,
        keep: File?,
    ) {
        val keepName = keep?.name
        // listFiles returns null for a missing or unreadable directory, which makes pruning a
        // no-op.
        workDir
            .listFiles()
            ?.filter(File::isFile)
            // Only files this updater created.
            ?.filter {
                (it.name.endsWith(PART_SUFFIX) || it.isInstaller()) && it.name != keepName
            }?.forEach { stale ->
                if (stale.delete().not()) UiLog.w("UpdateStaging: could not remove the stale ${stale.name}")
            }
    }

    private fun File.isInstaller(): Boolean = name.endsWith(".dmg", ignoreCase = true) || name.endsWith(".msi", ignoreCase = true)

    private fun sha256Of(file: File): ByteArray? =
        runCatching {
            val digest = MessageDigest.getInstance(DIGEST_ALGORITHM)
            DigestInputStream(file.inputStream().buffered(BUFFER_BYTES), digest).use { input ->
                val chunk = ByteArray(BUFFER_BYTES)
                // The loop only drains the stream; DigestInputStream updates the digest as a side
                // effect of each read.
                while (input.read(chunk) >= 0) Unit
            }
            digest.digest()
        }.getOrNull()

    /** Returns null instead of throwing for malformed hex. */
    private fun hexToBytes(hex: String): ByteArray? =
        runCatching {
            // Two hex characters per byte, either case: "0aFF" gives 0x0A, 0xFF. A hex string of
            // the wrong length yields an array that later fails isEqual against the 32-byte
            // digest.
            ByteArray(hex.length / HEX_PER_BYTE) { i ->
                hex.substring(i * HEX_PER_BYTE, i * HEX_PER_BYTE + HEX_PER_BYTE)
                    .toInt(HEX_RADIX)
                    .toByte()
            }
        }.getOrNull()

    private const val PART_SUFFIX = ".part"

    private const val DIGEST_ALGORITHM = "SHA-256"
    private const val BUFFER_BYTES = 64 * 1024
    private const val HEX_RADIX = 16
    private const val HEX_PER_BYTE = 2
    private const val MAX_NAME_LENGTH = 100
    private const val SAFE_NAME_EXTRAS = ".-_"
    private const val FALLBACK_NAME = "VaultVPN-update"
}
