/*
 * Decides once, when the file's top-level properties initialise, whether the desktop UI takes the
 * Windows look, and supplies the bundled Inter family for that look. Any other case gets null, so
 * the caller keeps the default font.
 */
package com.brivofen.ui.designsystem

import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.inter_bold
import com.brivofen.ui.resources.inter_light
import com.brivofen.ui.resources.inter_medium
import com.brivofen.ui.resources.inter_regular
import com.brivofen.ui.resources.inter_semibold
import com.brivofen.util.DesktopOs
import org.jetbrains.compose.resources.Font

/**
 * Whether the UI renders with the Windows look: true on Windows, or when
 * the `vaultvpn.preview.windowsLook` system property is set to `true`.
 */
val rendersWindowsText: Boolean =
    DesktopOs.isWindows() ||
        java.lang.Boolean.parseBoolean(System.getProperty(PREVIEW_WINDOWS_LOOK_PROPERTY))

/**
 * This must stay const because its value is inlined into rendersWindowsText above, whereas a plain
 * val declared later would still be null when that initialiser runs. parseBoolean returns true
 * only for "true", in any letter case.
 */
private const val PREVIEW_WINDOWS_LOOK_PROPERTY = "vaultvpn.preview.windowsLook"

private val usesBundledTypeface = rendersWindowsText

/**
 * UI font family for the desktop app: the bundled Inter family when
 * rendering the Windows look, otherwise null to keep the system default.
 */
@Composable
fun rememberDesktopUiFontFamily(): FontFamily? = if (usesBundledTypeface) {
    FontFamily(
        Font(Res.font.inter_light, FontWeight.Light),
        Font(Res.font.inter_regular, FontWeight.Normal),
        Font(Res.font.inter_medium, FontWeight.Medium),
        Font(Res.font.inter_semibold, FontWeight.SemiBold),
        Font(Res.font.inter_bold, FontWeight.Bold),
    )
} else {
    null
}
