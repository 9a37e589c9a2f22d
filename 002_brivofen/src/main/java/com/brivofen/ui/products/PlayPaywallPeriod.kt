package com.brivofen.ui.products

/** The plan length a Play base plan buys. */
enum class PlayPaywallPeriod { MONTH, HALF_YEAR, YEAR }
