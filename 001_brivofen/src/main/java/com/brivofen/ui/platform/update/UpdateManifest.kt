package com.brivofen.ui.platform.update

import com.brivofen.util.DesktopOs
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Typed view of the desktop update manifest.
 *
 * [parse] deliberately does NOT throw — a malformed, partial or future-schema
 * document yields `null` (treated exactly like "no manifest"), never a crash.
 */
@Serializable
data class UpdateManifest(
    val schema: Int = 0,
    val version: String = "",
    val notes: Map<String, String> = emptyMap(),
    val artifacts: List<UpdateArtifact> = emptyList(),
) {
    /**
     * The artifact for a given OS/arch, only if it is usable
     * ([UpdateArtifact.isUsable]). Anything else → null.
     */
    fun artifactFor(os: DesktopOs, arch: String): UpdateArtifact? {
        val osKey = osKeyOf(os) ?: return null
        // When several entries match, the first usable one in list order wins, and unusable
        // entries before it are skipped.
        return artifacts.firstOrNull { it.os == osKey && it.arch == arch && it.isUsable }
    }

    /**
     * Release notes for [localeTag] (a BCP-47 tag such as "en" or "de-DE"),
     * falling back to [FALLBACK_LANGUAGE]. Blank entries count as missing.
     */
    fun notesFor(localeTag: String): String? {
        // Only the primary subtag is used, so "de-DE" and "DE" both look up "de".
        val language = localeTag.substringBefore('-').lowercase()
        notes[language]?.takeIf { it.isNotBlank() }?.let { return it }
        notes[FALLBACK_LANGUAGE]?.takeIf { it.isNotBlank() }?.let { return it }
        return null
    }

    companion object {
        /** The only schema this build understands; anything else is rejected. */
        const val SUPPORTED_SCHEMA: Int = 1

        /** Fallback language for release notes. */
        private const val FALLBACK_LANGUAGE = "en"

        // Unknown keys are ignored, but parsing is strict otherwise: any
        // malformed field rejects the entire document.
        private val json: Json = Json { ignoreUnknownKeys = true; isLenient = false }

        /**
         * Parses [bytes], returning the manifest only if it is well-formed
         * JSON of the [SUPPORTED_SCHEMA] carrying a non-blank version. Any
         * problem returns null rather than throwing.
         */
        fun parse(bytes: ByteArray): UpdateManifest? {
            // runCatching turns any decoding failure into null; decodeToString replaces invalid
            // UTF-8 rather than throwing, so such bytes fail later as bad JSON.
            val manifest = runCatching {
                json.decodeFromString(serializer(), bytes.decodeToString())
            }.getOrNull() ?: return null

            // Defaults make a missing "schema" 0 and a missing "version" empty, so both fail this
            // check instead of passing silently.
            return manifest.takeIf {
                it.schema == SUPPORTED_SCHEMA && it.version.isNotBlank()
            }
        }

        private fun osKeyOf(os: DesktopOs): String? =
            when (os) {
                DesktopOs.MAC -> "macos"
                DesktopOs.WINDOWS -> "windows"
                // OTHER has no key, so artifactFor always returns null for it.
                DesktopOs.OTHER -> null
            }
    }
}
