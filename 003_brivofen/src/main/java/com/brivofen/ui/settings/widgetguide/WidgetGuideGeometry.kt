/*
 * Lays out a home-screen scene in dp: a four-by-four icon grid, the vault icon at row 2, column 0,
 * a widget whose two sizes grow from that icon, and a resize menu above it. Everything derives
 * from a few pitches and sizes, so moving the grid or icon moves the widget, menu, glyph centres
 * and hit area with it. Positions become float Offsets and Rects through .value, so hit tests and
 * drawing share one dp coordinate space.
 */
package com.brivofen.ui.settings.widgetguide

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.brivofen.ui.components.PhoneSceneGeometry
import com.brivofen.ui.components.PhoneSceneViewport

/**
 * Scene geometry for the widget guide: a home-screen grid with the vault app
 * icon, the widget at its two sizes, the resize menu above the icon and the
 * finger that performs the gesture.
 */

/** Home-screen grid size, in cells. */
const val COLUMNS = 4
const val ROWS = 4

/** Viewport onto the phone scene. */
val WIDGET_GUIDE_VIEWPORT = PhoneSceneViewport(height = 268.dp, bottomFade = 44.dp)

/** App icon size and corner radius, and the distance between grid cells. */
val ICON_SIZE = 38.dp
val ICON_CORNER = 10.dp
val CELL_PITCH_X = 48.dp
val CELL_PITCH_Y = 54.dp
/** Grid origin — centred horizontally, [GRID_Y] from the phone top. */
val GRID_X = (PhoneSceneGeometry.screenWidth - CELL_PITCH_X * (COLUMNS - 1) - ICON_SIZE) / 2
val GRID_Y = 40.dp

/** The vault app's cell and the position of its icon. */
const val VAULT_ROW = 2
const val VAULT_COLUMN = 0
/**
 * cellX and cellY read GRID_X and the pitches, which top-level initialisers have already set only
 * because they are declared above this line.
 */
val VAULT_X = cellX(VAULT_COLUMN)
val VAULT_Y = cellY(VAULT_ROW)

/** The two sizes: SMALL spans two columns, MEDIUM all four; both are two rows tall. */
val SMALL_WIDGET_WIDTH = CELL_PITCH_X + ICON_SIZE
val MEDIUM_WIDGET_WIDTH = CELL_PITCH_X * (COLUMNS - 1) + ICON_SIZE
val WIDGET_HEIGHT = CELL_PITCH_Y + ICON_SIZE
/** The widget's bottom edge lines up with the bottom edge of the vault icon. */
val WIDGET_Y = VAULT_Y + ICON_SIZE - WIDGET_HEIGHT
val WIDGET_CORNER = 18.dp

/** Resize menu above the vault icon: a row of size glyphs, then two menu rows. */
val MENU_WIDTH = 180.dp
val MENU_X = GRID_X - 4.dp

val SIZES_ROW_HEIGHT = 40.dp
val SECTION_GAP = 6.dp
val MENU_ROW_HEIGHT = 30.dp
val MENU_HEIGHT = SIZES_ROW_HEIGHT + SECTION_GAP + MENU_ROW_HEIGHT * 2 + 1.dp
/**
 * The height is 40+6+30*2+1 = 107dp, so the menu top sits at 148-8-107 = 33dp.
 */
val MENU_Y = VAULT_Y - 8.dp - MENU_HEIGHT
val MENU_RECT = Rect(
    MENU_X.value, MENU_Y.value,
    (MENU_X + MENU_WIDTH).value, (MENU_Y + MENU_HEIGHT).value,
)
val MENU_CORNER = 14.dp

/** Width of each glyph's slot in the sizes row. */
val GLYPH_SLOT = MENU_WIDTH / SizeGlyph.entries.size

/** Centre of [glyph]'s slot in the sizes row. */
fun glyphCenter(glyph: SizeGlyph): Offset = Offset(
    (MENU_X + GLYPH_SLOT * glyph.ordinal + GLYPH_SLOT / 2).value,
    (MENU_Y + SIZES_ROW_HEIGHT / 2).value,
)

/** The glyph that selects [size]. */
fun glyphFor(size: GuideWidgetSize): SizeGlyph = when (size) {
    GuideWidgetSize.SMALL -> SizeGlyph.SMALL
    GuideWidgetSize.MEDIUM -> SizeGlyph.MEDIUM
}

/**
 * Hit test of the menu's sizes row: the glyph under [point], or null.
 */
fun glyphAt(point: Offset): SizeGlyph? {
    if (point.y < MENU_Y.value || point.y > (MENU_Y + SIZES_ROW_HEIGHT).value) return null
    // toInt truncates toward zero, so points up to one slot left of MENU_X also yield slot 0; the
    // x check below rejects them, and the indices check rejects points past the right edge.
    val slot = ((point.x - MENU_X.value) / GLYPH_SLOT.value).toInt()
    return if (point.x >= MENU_X.value && slot in SizeGlyph.entries.indices) SizeGlyph.entries[slot]
    else null
}

val FINGER_SIZE = 30.dp
const val FINGER_APPEAR_SCALE = 1.5f
const val FINGER_TAP_SCALE = 0.8f
const val FINGER_HOLD_SCALE = 0.7f
const val ICON_PRESSED_SCALE = 0.9f
const val ICON_LIFTED_SCALE = 1.12f
const val MENU_START_SCALE = 0.8f
val BACKGROUND_BLUR = 6.dp

/** Centre of the vault icon. */
val VAULT_CENTER = Offset(
    (VAULT_X + ICON_SIZE / 2).value,
    (VAULT_Y + ICON_SIZE / 2).value,
)

/**
 * Touch area of the vault icon, reaching 8dp beyond the icon on every side.
 */
val VAULT_HIT = Rect(VAULT_CENTER, (ICON_SIZE / 2 + 8.dp).value)

/** Position of a grid column / row. */
fun cellX(column: Int) = GRID_X + CELL_PITCH_X * column
fun cellY(row: Int) = GRID_Y + CELL_PITCH_Y * row

/** The widget's width at [size]. */
fun widgetWidth(size: GuideWidgetSize): Dp = when (size) {
    GuideWidgetSize.SMALL -> SMALL_WIDGET_WIDTH
    GuideWidgetSize.MEDIUM -> MEDIUM_WIDGET_WIDTH
}

/** Whether the widget at [size] covers the grid cell at [row], [column]. */
fun coveredBy(size: GuideWidgetSize, row: Int, column: Int): Boolean {
    // Rows 1 until 3 match WIDGET_Y; SMALL covers columns 0 and 1, and MEDIUM covers all four.
    val columns = if (size == GuideWidgetSize.SMALL) 2 else COLUMNS
    return row in 1 until 3 && column in VAULT_COLUMN until VAULT_COLUMN + columns
}
