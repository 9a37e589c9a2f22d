package com.brivofen.ui.platform.update

import kotlinx.serialization.Serializable

/**
 * One platform installer blob with its download [urls], [size] and [sha256] digest.
 * A blob is only usable if it has ≥1 https URL, a positive size, and a 64-hex sha256.
 */
@Serializable
data class UpdateArtifact(
    val os: String = "",
    val arch: String = "",
    val installerVersion: String = "",
    val urls: List<String> = emptyList(),
    val size: Long = 0,
    val sha256: String = "",
) {
    /** Only the URLs that start with `https://`. */
    val httpsUrls: List<String> get() = urls.filter { it.startsWith(HTTPS_PREFIX) }

    /**
     * Whether this blob is usable: at least one https URL, a positive size, and a well-formed
     * 64-character lowercase hex sha256 digest.
     */
    val isUsable: Boolean
        get() = httpsUrls.isNotEmpty() && size > 0 && sha256.length == SHA256_HEX_LENGTH &&
            sha256.all { it in HEX_ALPHABET }

    private companion object {
        const val HTTPS_PREFIX = "https://"
        /**
         * A SHA-256 digest is 32 bytes, two hex characters each.
         */
        const val SHA256_HEX_LENGTH = 64
        /**
         * Lowercase only, so a digest written in uppercase hex makes the artifact unusable.
         */
        const val HEX_ALPHABET = "0123456789abcdef"
    }
}
