package com.brivofen.ui.support

/** The ways a report can leave the app: shared, saved, or sent via Telegram. */
enum class ReportAction { SHARE, SAVE, TELEGRAM }
