package com.brivofen.ui.tv

/**
 * Mutable holder for the hero state currently shown on the connection card.
 */
internal class ShownState(var value: TvHeroState)
