package com.brivofen.ui.tv

/** Localized category labels. */
data class TvCategoryLabels(
    val all: String,
    val fastest: String,
    val whitelist: String,
)
