package com.brivofen.ui.whitelist

import androidx.compose.runtime.Immutable
import androidx.compose.ui.graphics.Color

// Colours for the monthly, pack and used parts of the allowance bar.

@Immutable
internal data class AllowanceTint(
    val monthly: Color,
    val packs: Color,
    val used: Color,
)
