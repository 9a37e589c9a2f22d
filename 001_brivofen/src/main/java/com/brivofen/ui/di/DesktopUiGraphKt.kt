/*
 * Builds the geolocation User-Agent string from the current desktop OS, with the given version
 * name embedded.
 */
package com.brivofen.ui.di

import com.brivofen.util.DesktopOs

/** OS-specific User-Agent for geolocation requests. */
private fun geolocationUserAgent(versionName: String): String = when (DesktopOs.current) {
    DesktopOs.MAC -> "com.acmetunnel.app.macos/$versionName (macOS)"
    DesktopOs.WINDOWS -> "com.acmetunnel.app.windows/$versionName (Windows)"
    // OTHER also gets the Linux string, as the only remaining case.
    DesktopOs.OTHER -> "com.acmetunnel.app.linux/$versionName (Linux)"
}
