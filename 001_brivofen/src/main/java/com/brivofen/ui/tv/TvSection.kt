package com.brivofen.ui.tv

/** The four top-level TV browsing destinations. */
enum class TvSection { HOME, COUNTRIES, SPECIALTY, SETTINGS }
