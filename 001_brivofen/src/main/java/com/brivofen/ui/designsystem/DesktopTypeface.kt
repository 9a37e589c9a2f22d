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
 * On Windows (or when the Windows-look preview property is set) the UI paints with the bundled
 * Inter typeface rather than the OS fallback. Other platforms keep the system UI font.
 */
val rendersWindowsText: Boolean = DesktopOs.isWindows() ||
    java.lang.Boolean.parseBoolean(System.getProperty(PREVIEW_WINDOWS_LOOK_PROPERTY))

/**
 * parseBoolean yields false for a missing property; only a case-insensitive "true" turns the
 * preview on.
 */
private const val PREVIEW_WINDOWS_LOOK_PROPERTY = "vaultvpn.preview.windowsLook"

private val usesBundledTypeface: Boolean = rendersWindowsText

@Composable
fun rememberDesktopUiFontFamily(): FontFamily? {
    // Null tells callers to keep the platform default family.
    if (!usesBundledTypeface) return null // platform UI font
    // Weights not listed here resolve to the nearest bundled face.
    return FontFamily(
        Font(Res.font.inter_light, FontWeight.Light),
        Font(Res.font.inter_regular, FontWeight.Normal),
        Font(Res.font.inter_medium, FontWeight.Medium),
        Font(Res.font.inter_semibold, FontWeight.SemiBold),
        Font(Res.font.inter_bold, FontWeight.Bold),
    )
}
