/*
 * Shows a country flag as a network image and defines shared size and shape values for server row
 * cards. CircularFlag turns the flag emoji into a lowercase code with flagEmojiToIsoCode and
 * builds an image URL from it. Coil loads that URL with a crossfade. The box is sized first, then
 * optionally bordered, then clipped, and the image fills it with cropping.
 */
package com.brivofen.ui.servers.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil3.compose.AsyncImage
import coil3.compose.LocalPlatformContext
import coil3.request.ImageRequest
import coil3.request.crossfade
import com.brivofen.util.flagEmojiToIsoCode
import java.util.Locale

private const val FLASH_BADGE_BACKGROUND_ALPHA = 0.12f
private const val FLASH_BADGE_ICON_RATIO = 0.5f
/**
 * With the default 18.dp size, the width is 18 × 4/3 = 24.dp.
 */
private const val FLAG_ASPECT_RATIO = 4f / 3f
/**
 * Sets the corner radius as a share of size: 18.dp × 0.25 = 4.5.dp.
 */
const val FLAG_CORNER_RATIO = 0.25f

private val FlashBadgeDefaultSize = 36.dp
private val FlashBadgeCornerRadius = 10.dp

internal val FreeCardRowMinHeight = 48.dp
private val FreeCardRouteFlagSize = 32.dp
private val FreeCardRouteFlagOverlap = 13.dp
internal val FreeCardRowShape = RoundedCornerShape(12.dp)

internal val PLUS_TITLE_MIN_SIZE = 12.sp
internal val PLUS_TITLE_MAX_SIZE = 16.sp

@Composable
fun CircularFlag(
    flag: String,
    modifier: Modifier = Modifier,
    size: Dp = 18.dp,
    width: Dp = size * FLAG_ASPECT_RATIO,
    height: Dp = size,
    shape: Shape = RoundedCornerShape(size * FLAG_CORNER_RATIO),
    borderColor: Color? = null,
    borderWidth: Dp = 1.5.dp,
) {
    // Keyed on flag, so the conversion reruns only when the emoji changes. Locale.ROOT avoids
    // locale-specific case rules.
    val code = remember(flag) {
        flagEmojiToIsoCode(flag).lowercase(Locale.ROOT)
    }
    val context = LocalPlatformContext.current

    val url = "https://flagcdn.com/w80/$code.png"

    val sizedModifier = modifier.size(width, height)
    // The border is drawn in the same shape as the clip, so the outline follows the rounded
    // corners.
    val borderedModifier =
        if (borderColor != null) sizedModifier.border(borderWidth, borderColor, shape) else sizedModifier

    AsyncImage(
        model = ImageRequest.Builder(context)
            .data(url)
            .crossfade(true)
            .build(),
        contentDescription = null,
        modifier = borderedModifier.clip(shape),
        contentScale = ContentScale.Crop
    )
}

private val UpsellLogoSize = 36.dp
private val UpsellLogoCorner = 9.dp
