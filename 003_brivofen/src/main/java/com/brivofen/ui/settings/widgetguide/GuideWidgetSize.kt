package com.brivofen.ui.settings.widgetguide

/** Widget sizes shown by the guide. */
enum class GuideWidgetSize { SMALL, MEDIUM }
