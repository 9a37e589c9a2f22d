package com.brivofen.ui.settings.widgetguide

/** Size reference glyphs, from the app icon up to the large widget. */
enum class SizeGlyph { APP_ICON, SMALL, MEDIUM, LARGE }
