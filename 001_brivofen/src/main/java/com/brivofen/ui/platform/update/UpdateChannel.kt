package com.brivofen.ui.platform.update

import androidx.compose.runtime.internal.StabilityInferred
import com.brivofen.data.network.proxy.EndpointCsv
import com.brivofen.ui.util.UiLog

/**
 * Where the update manifest is fetched from, and the single gate that decides
 * whether a fetched manifest is believed at all.
 *
 * Sources, in order: the primary mirrors, then the fallback mirrors (each list
 * shuffled), then the manifest's own origin URL as a last resort. Whichever
 * answers, nothing it says is used until [signature] has verified it.
 */
class UpdateChannel(
    private val primaryCsv: String,
    private val fallbackCsv: String,
    /** The manifest's origin URL, tried only after every mirror. */
    private val originManifestUrl: String?,
    private val signature: UpdateSignature,
) {
    /**
     * The verified manifest, or null when no source offered one worth believing.
     */
    suspend fun fetch(): UpdateManifest? {
        // Without a trustworthy signature nothing fetched could be believed, so no source is contacted.
        if (!signature.isTrustworthy) return null
        for (base in sources()) {
            val manifest = tryFetchAt(base)
            // The first verified, readable manifest wins. An unreadable one moves on to the next
            // source.
            if (manifest != null) return manifest
        }
        return null
    }

    /**
     * Each list is reshuffled on every call, but all primaries still come before any fallback.
     */
    private fun sources(): List<String> =
        EndpointCsv.parse(primaryCsv).shuffled() + EndpointCsv.parse(fallbackCsv).shuffled() + listOfNotNull(originBase())

    /**
     * The origin manifest URL with its object name lopped off, so the signature can
     * be fetched as `<base>/<object>.sig` exactly as it is at a mirror. Null for a
     * missing manifest URL or one that is not https.
     */
    private fun originBase(): String? {
        val url = originManifestUrl?.trim() ?: return null
        if (!url.startsWith(HTTPS_PREFIX)) return null // never fetch update metadata over plaintext
        return url.removeSuffix("/$MANIFEST_OBJECT").trimEnd('/')
    }

    private suspend fun tryFetchAt(base: String): UpdateManifest? {
        val manifestBytes = UpdateHttp.metadata("$base/$MANIFEST_OBJECT") ?: return null
        // The signature comes from the same base as the manifest. If either is missing, this
        // source is skipped.
        val signatureBytes = UpdateHttp.metadata("$base/$MANIFEST_OBJECT$SIGNATURE_SUFFIX") ?: return null
        // Verification runs on the raw bytes before parsing, so the parser never sees a manifest
        // that failed the check.
        if (!signature.verify(manifestBytes, signatureBytes)) {
            UiLog.e(null, "UpdateChannel: $base served a manifest that does not verify — ignored")
            return null
        }
        val parsed = UpdateManifest.parse(manifestBytes)
        if (parsed == null) {
            // Verified but unreadable by this client: nothing to act on.
            UiLog.w("UpdateChannel: $base served a verified manifest this client cannot read")
        }
        return parsed
    }

    companion object {
        const val MANIFEST_OBJECT = "desktop-update.json"
        private const val SIGNATURE_SUFFIX = ".sig"
        private const val HTTPS_PREFIX = "https://"
    }
}
