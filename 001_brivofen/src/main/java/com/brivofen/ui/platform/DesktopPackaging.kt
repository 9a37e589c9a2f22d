package com.brivofen.ui.platform

import com.brivofen.util.DesktopOs
import java.io.File

/**
 * What the running JVM knows about the installed package, read from the
 * system properties the packager sets on a packaged launch.
 */
object DesktopPackaging {

    /** Whether this process runs from an installed package at all. */
    val isPackaged: Boolean get() = !System.getProperty(APP_PATH_PROPERTY).isNullOrBlank()

    /** Parent hops from the resources directory up to the `.app` bundle root. */
    private const val MAC_BUNDLE_PARENT_HOPS = 3

    /**
     * The `.app` bundle root on a packaged macOS build, or null.
     *
     * Checked by name (`.app`) and by being a directory rather than assumed.
     */
    val macBundleRoot: File? get() {
        // Packaging is detected from the app-path property, but the walk starts from the separate
        // resources-dir property. Either one missing gives null.
        if (!DesktopOs.isMac || !isPackaged) return null
        var dir = resourcesDir ?: return null
        // Each hop moves to parentFile. For example, /Applications/X.app/Contents/app/resources
        // becomes /Applications/X.app. If the filesystem root is reached early, the result is
        // null.
        repeat(MAC_BUNDLE_PARENT_HOPS) { dir = dir.parentFile ?: return null }
        return dir.takeIf { it.name.endsWith(".app") && it.isDirectory }
    }

    /**
     * Why an in-place install into [bundle] cannot be done, if it cannot,
     * derived from the bundle path.
     */
    internal fun macInstallBlocker(bundle: File): InstallBlocker? = when {
        // Translocation is checked first, so a translocated bundle reports TRANSLOCATED even when
        // its parent is also unwritable.
        TRANSLOCATION_MARKER in bundle.absolutePath -> InstallBlocker.TRANSLOCATED
        // The bundle cannot be replaced when its parent directory is not writable.
        bundle.parentFile?.canWrite() != true -> InstallBlocker.NOT_WRITABLE
        else -> null
    }

    /** Why an in-place install was refused. */
    enum class InstallBlocker { TRANSLOCATED, NOT_WRITABLE, SAME_INSTALLER_VERSION }

    private const val TRANSLOCATION_MARKER = "/AppTranslocation/"

    /** The packaged application's path. */
    const val APP_PATH_PROPERTY = "jpackage.app-path"

    /** The packaged application's resources directory. */
    const val RESOURCES_DIR_PROPERTY = "compose.application.resources.dir"

    /** The packaged application's version. */
    private const val APP_VERSION_PROPERTY = "jpackage.app-version"

    /**
     * A blank property counts as absent, as in isPackaged.
     */
    val appPath: File?
        get() = System.getProperty(APP_PATH_PROPERTY)?.takeIf { it.isNotBlank() }?.let(::File)

    val resourcesDir: File?
        get() = System.getProperty(RESOURCES_DIR_PROPERTY)?.takeIf { it.isNotBlank() }?.let(::File)

    val packageVersion: String?
        get() = System.getProperty(APP_VERSION_PROPERTY)?.takeIf { it.isNotBlank() }
}
