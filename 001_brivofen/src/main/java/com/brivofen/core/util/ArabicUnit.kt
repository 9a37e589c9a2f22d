package com.brivofen.core.util

/** A duration unit's Arabic word in each number case. */
internal data class ArabicUnit(
    val one: String,
    val two: String,
    val few: String,
    val many: String,
)
