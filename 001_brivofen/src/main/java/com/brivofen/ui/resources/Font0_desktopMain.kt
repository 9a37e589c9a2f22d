/*
 * Declares five desktop fonts as lazily built FontResource values, each with one TTF path and no
 * qualifiers, and a collector that puts all of them in the font table. Res.allFontResources runs
 * this after the common collector. No names overlap, so the finished table holds seven entries:
 * sora_light and sora_semibold, then the five inter fonts in alphabetical order.
 */
@file:OptIn(InternalResourceApi::class)

package com.brivofen.ui.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * This file keeps its own private copy of the prefix, so moving the resource package means editing
 * every copy as well as Res.
 */
private const val MD: String = "composeResources/com.brivofen.ui.resources/"

@ResourceContentHash(952985258)
internal val Res.font.inter_light: FontResource by lazy {
      FontResource(id = "font:inter_light", items = setOf(
          ResourceItem(setOf(), "${MD}font/inter_light.ttf", -1, -1),
      ))
    }

@ResourceContentHash(1528770368)
internal val Res.font.inter_regular: FontResource by lazy {
      FontResource(id = "font:inter_regular", items = setOf(
          ResourceItem(setOf(), "${MD}font/inter_regular.ttf", -1, -1),
      ))
    }

@ResourceContentHash(1786385178)
internal val Res.font.inter_medium: FontResource by lazy {
      FontResource(id = "font:inter_medium", items = setOf(
          ResourceItem(setOf(), "${MD}font/inter_medium.ttf", -1, -1),
      ))
    }

@ResourceContentHash(1050858795)
internal val Res.font.inter_bold: FontResource by lazy {
      FontResource(id = "font:inter_bold", items = setOf(
          ResourceItem(setOf(), "${MD}font/inter_bold.ttf", -1, -1),
      ))
    }

@ResourceContentHash(-1861677482)
internal val Res.font.inter_semibold: FontResource by lazy {
      FontResource(id = "font:inter_semibold", items = setOf(
          ResourceItem(setOf(), "${MD}font/inter_semibold.ttf", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectDesktopMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Reading each property here runs its lazy initializer, so the first table build creates all
  // five FontResource objects even if only one is used.
  map.put("inter_bold", Res.font.inter_bold)
  map.put("inter_light", Res.font.inter_light)
  map.put("inter_medium", Res.font.inter_medium)
  map.put("inter_regular", Res.font.inter_regular)
  map.put("inter_semibold", Res.font.inter_semibold)
}
