package com.brivofen.ui.platform

/**
 * The application's configuration: the one place the UI layer reads values that differ between
 * environments, so they are never hardcoded literals scattered through call sites. Each platform
 * supplies its own implementation.
 */
interface AppConfig {

    /** Backend API origin (trailing slash). */
    val apiBaseUrl: String

    /** Web-site origin (trailing slash). */
    val webBaseUrl: String

    /** The client version name. */
    val versionName: String
}
