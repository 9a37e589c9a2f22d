package com.brivofen.ui.notices

/** State of the ended card: what it is owed for and when a purchase followed, if known. */
internal data class EndedCard(
    val owedFor: Long?,
    val boughtAfter: Long?,
)
