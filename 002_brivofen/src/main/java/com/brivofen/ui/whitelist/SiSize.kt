package com.brivofen.ui.whitelist

// One-decimal SI size: whole units plus optional tenths, in the given unit.
data class SiSize(
    val whole: Long,
    val tenths: Int?,
    val unit: SiUnit,
)
