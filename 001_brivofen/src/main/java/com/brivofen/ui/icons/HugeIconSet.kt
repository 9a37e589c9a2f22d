/*
 * The lower-case icon set read as HugeIcons.tick01, HugeIcons.global and so on. Each icon is a few
 * stroked paths on the 24x24 grid, built once by strokeIcon on first read. Names that also have an
 * upper-case icon file return that file's vector, so both spellings draw the same glyph.
 */
package com.brivofen.ui.icons

import androidx.compose.ui.graphics.vector.ImageVector

// Ring of radius 9 around the centre; the circled glyphs draw their mark inside it.
private const val RING = "M3 12A9 9 0 1 0 21 12A9 9 0 1 0 3 12Z"

val HugeIcons.alert02: ImageVector by strokeIcon(
    "alert02",
    arrayOf(
        "M10.3 4.2L2.6 17.6C1.9 18.9 2.8 20.5 4.3 20.5H19.7C21.2 20.5 22.1 18.9 21.4 17.6L13.7 4.2C13 2.9 11 2.9 10.3 4.2Z",
        "M12 9V13",
        "M12 16.5V16.51",
    ),
)

val HugeIcons.alertCircle: ImageVector by strokeIcon("alertCircle", arrayOf(RING, "M12 7.5V12.5", "M12 16V16.01"))

val HugeIcons.informationCircle: ImageVector by strokeIcon(
    "informationCircle",
    arrayOf(RING, "M12 11V16.5", "M12 7.5V7.51"),
)

val HugeIcons.cancelCircle: ImageVector by strokeIcon("cancelCircle", arrayOf(RING, "M15 9L9 15", "M9 9L15 15"))

val HugeIcons.cancel01: ImageVector by strokeIcon("cancel01", arrayOf("M18 6L6 18", "M6 6L18 18"))

val HugeIcons.tick01: ImageVector by strokeIcon("tick01", arrayOf("M5 13L9.5 17.5L19 7"))

val HugeIcons.arrowRight01: ImageVector by strokeIcon("arrowRight01", arrayOf("M9 6L15 12L9 18"))

val HugeIcons.arrowLeft01: ImageVector by strokeIcon("arrowLeft01", arrayOf("M15 6L9 12L15 18"))

val HugeIcons.arrowDown01: ImageVector by strokeIcon("arrowDown01", arrayOf("M6 9L12 15L18 9"))

// Two opposed arrows: right along the top row, left along the bottom row.
val HugeIcons.exchange01: ImageVector by strokeIcon(
    "exchange01",
    arrayOf("M4 8H20", "M16 4L20 8L16 12", "M20 16H4", "M8 12L4 16L8 20"),
)

val HugeIcons.flash: ImageVector by strokeIcon("flash", arrayOf("M13 2.5L4.5 14H12L11 21.5L19.5 10H12Z"))

val HugeIcons.gift: ImageVector by strokeIcon(
    "gift",
    arrayOf(
        "M4.5 11.5H19.5V21H4.5Z",
        "M3 7.5H21V11.5H3Z",
        "M12 7.5V21",
        "M12 7.5C10.5 4 7 4 7 6C7 7.5 9 7.5 12 7.5C15 7.5 17 7.5 17 6C17 4 13.5 4 12 7.5Z",
    ),
)

// Ring, equator and one meridian ellipse.
val HugeIcons.global: ImageVector by strokeIcon(
    "global",
    arrayOf(RING, "M3 12H21", "M12 3C9.5 5.5 8.5 8.5 8.5 12C8.5 15.5 9.5 18.5 12 21C14.5 18.5 15.5 15.5 15.5 12C15.5 8.5 14.5 5.5 12 3Z"),
)

val HugeIcons.lock: ImageVector by strokeIcon(
    "lock",
    arrayOf("M5 11H19V21H5Z", "M8 11V7.5A4 4 0 0 1 16 7.5V11", "M12 15V17"),
)

// Hub ring with eight short spokes.
val HugeIcons.settings01: ImageVector by strokeIcon(
    "settings01",
    arrayOf(
        "M9 12A3 3 0 1 0 15 12A3 3 0 1 0 9 12Z",
        "M5.5 12A6.5 6.5 0 1 0 18.5 12A6.5 6.5 0 1 0 5.5 12Z",
        "M12 2.5V5.5", "M12 18.5V21.5", "M2.5 12H5.5", "M18.5 12H21.5",
        "M5.3 5.3L7.4 7.4", "M16.6 16.6L18.7 18.7", "M5.3 18.7L7.4 16.6", "M16.6 7.4L18.7 5.3",
    ),
)

val HugeIcons.shield01: ImageVector by strokeIcon(
    "shield01",
    arrayOf("M12 2.5L4 5.5V11.5C4 16.5 7.5 20 12 21.5C16.5 20 20 16.5 20 11.5V5.5Z"),
)

val HugeIcons.smartphone: ImageVector by strokeIcon("smartphone", arrayOf("M6.5 2.5H17.5V21.5H6.5Z", "M11 18.5H13"))

val HugeIcons.star: ImageVector by strokeIcon(
    "star",
    arrayOf("M12 2.5L14.9 8.6L21.5 9.4L16.6 14L17.9 20.6L12 17.3L6.1 20.6L7.4 14L2.5 9.4L9.1 8.6Z"),
)

val HugeIcons.television: ImageVector by strokeIcon(
    "television",
    arrayOf("M2.5 6.5H21.5V18H2.5Z", "M8 21.5H16", "M8.5 2.5L12 6.5L15.5 2.5"),
)

val HugeIcons.router: ImageVector by strokeIcon(
    "router",
    arrayOf("M2.5 13H21.5V20H2.5Z", "M17 13V5", "M6.5 16.5V16.51", "M10 16.5V16.51"),
)

// Paper plane.
val HugeIcons.telegram: ImageVector by strokeIcon(
    "telegram",
    arrayOf("M21.5 3L2.5 10.5L9.5 13.5L12.5 21L21.5 3Z", "M9.5 13.5L21.5 3"),
)

// Browser: ring, inner ring and three spokes.
val HugeIcons.chrome: ImageVector by strokeIcon(
    "chrome",
    arrayOf(RING, "M8.5 12A3.5 3.5 0 1 0 15.5 12A3.5 3.5 0 1 0 8.5 12Z", "M12 8.5H20.2", "M9 13.8L4.9 6.6", "M15 13.8L11 20.9"),
)

// Robot head: dome, two antennae and two eyes.
val HugeIcons.android: ImageVector by strokeIcon(
    "android",
    arrayOf("M4.5 17.5A7.5 7.5 0 0 1 19.5 17.5Z", "M7.5 7.5L5.5 4.5", "M16.5 7.5L18.5 4.5", "M9 13.5V13.51", "M15 13.5V13.51"),
)

// Apple: body and stalk.
val HugeIcons.apple: ImageVector by strokeIcon(
    "apple",
    arrayOf(
        "M12 7.5C10 6 6 6.3 5 10C4 14 6.5 20.5 9 21C10.2 21.2 10.8 20.5 12 20.5C13.2 20.5 13.8 21.2 15 21C17.5 20.5 20 14 19 10C18 6.3 14 6 12 7.5Z",
        "M12 7.5C12 5 13.5 3.5 15.5 3",
    ),
)

// Letter G: three quarters of a ring and its crossbar.
val HugeIcons.google: ImageVector by strokeIcon("google", arrayOf("M20 12A8 8 0 1 1 17.66 6.34", "M20 12H12"))

// Penguin: body, eyes and beak.
val HugeIcons.linux: ImageVector by strokeIcon(
    "linux",
    arrayOf(
        "M12 2.5C9.5 2.5 8.5 4.5 8.5 7.5C8.5 10 6 12.5 6 16C6 19 8.5 21.5 12 21.5C15.5 21.5 18 19 18 16C18 12.5 15.5 10 15.5 7.5C15.5 4.5 14.5 2.5 12 2.5Z",
        "M10.5 7V7.01", "M13.5 7V7.01", "M11 9.5L12 10.5L13 9.5",
    ),
)

// Four window panes.
val HugeIcons.windows: ImageVector by strokeIcon(
    "windows",
    arrayOf("M3 3H11V11H3Z", "M13 3H21V11H13Z", "M3 13H11V21H3Z", "M13 13H21V21H13Z"),
)

val HugeIcons.cloudOff: ImageVector get() = CloudOff
val HugeIcons.computer: ImageVector get() = Computer
val HugeIcons.dashboardSquare01: ImageVector get() = DashboardSquare01
val HugeIcons.delete02: ImageVector get() = Delete02
val HugeIcons.maps: ImageVector get() = Maps
val HugeIcons.refresh: ImageVector get() = Refresh
val HugeIcons.userAdd: ImageVector get() = UserAdd
val HugeIcons.visibility: ImageVector get() = Visibility
val HugeIcons.visibilityOff: ImageVector get() = VisibilityOff
