/*
 * Declares two common fonts, each a lazily built FontResource with one TTF path and no qualifiers,
 * and a collector that adds them by short name to the font table.
 */
@file:OptIn(InternalResourceApi::class)

package com.brivofen.ui.resources

import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/com.brivofen.ui.resources/"

@ResourceContentHash(116742412)
internal val Res.font.sora_light: FontResource by lazy {
      FontResource(id = "font:sora_light", items = setOf(
          ResourceItem(setOf(), "${MD}font/sora_light.ttf", -1, -1),
      ))
    }

@ResourceContentHash(469515164)
internal val Res.font.sora_semibold: FontResource by lazy {
      FontResource(id = "font:sora_semibold", items = setOf(
          ResourceItem(setOf(), "${MD}font/sora_semibold.ttf", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainFont0Resources(map: MutableMap<String, FontResource>) {
  // Res.allFontResources calls this before the desktop collector, so a desktop font with either of
  // these names would take its place.
  map.put("sora_light", Res.font.sora_light)
  map.put("sora_semibold", Res.font.sora_semibold)
}
