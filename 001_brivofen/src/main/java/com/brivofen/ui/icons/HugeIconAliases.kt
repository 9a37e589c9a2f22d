/*
 * The upper-case spellings that callers read for icons of the lower-case set in HugeIconSet.kt,
 * plus the two upper-case icons that have no lower-case twin. They live in their own file because
 * HugeIcons.Tick01 and HugeIcons.tick01 compile to the same JVM getter name.
 */
package com.brivofen.ui.icons

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

val HugeIcons.Alert02: ImageVector get() = alert02
val HugeIcons.ArrowLeft01: ImageVector get() = arrowLeft01
val HugeIcons.ArrowRight01: ImageVector get() = arrowRight01
val HugeIcons.Cancel01: ImageVector get() = cancel01
val HugeIcons.Exchange01: ImageVector get() = exchange01
val HugeIcons.Flash: ImageVector get() = flash
val HugeIcons.Gift: ImageVector get() = gift
val HugeIcons.Global: ImageVector get() = global
val HugeIcons.InformationCircle: ImageVector get() = informationCircle
val HugeIcons.Lock: ImageVector get() = lock
val HugeIcons.Settings01: ImageVector get() = settings01
val HugeIcons.Smartphone: ImageVector get() = smartphone
val HugeIcons.Tick01: ImageVector get() = tick01

// Three nodes joined by two links.
val HugeIcons.Share: ImageVector by strokeIcon(
    "Share",
    arrayOf(
        "M15.5 5A2.5 2.5 0 1 0 20.5 5A2.5 2.5 0 1 0 15.5 5Z",
        "M3.5 12A2.5 2.5 0 1 0 8.5 12A2.5 2.5 0 1 0 3.5 12Z",
        "M15.5 19A2.5 2.5 0 1 0 20.5 19A2.5 2.5 0 1 0 15.5 19Z",
        "M8.2 10.8L15.8 6.2",
        "M8.2 13.2L15.8 17.8",
    ),
)

// Pole and a pennant with a notched fly.
val HugeIcons.Flag03: ImageVector by strokeIcon("Flag03", arrayOf("M5 21.5V3.5", "M5 4H19L16 8.5L19 13H5"))

/** The star glyph as a ready [Icon]; decorative, so it has no content description. */
@Composable
fun Star02(tint: Color, modifier: Modifier = Modifier) {
    Icon(imageVector = HugeIcons.star, contentDescription = null, modifier = modifier, tint = tint)
}
