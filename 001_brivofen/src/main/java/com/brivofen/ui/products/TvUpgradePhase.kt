package com.brivofen.ui.products

/** Phases of the TV upgrade confirmation flow. */
internal enum class TvUpgradePhase { Waiting, Applying, Stalled, Confirmed }
