/*
 * Adds the desktop-only drawable, which points at an XML file under the same package prefix, and a
 * collector that registers it as "menu_bar_glyph". Res.allDrawableResources runs this collector
 * after the common one, so this entry would replace a common drawable of that name.
 */
@file:OptIn(InternalResourceApi::class)

package com.brivofen.ui.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

private const val MD: String = "composeResources/com.brivofen.ui.resources/"

@ResourceContentHash(809147119)
internal val Res.drawable.menu_bar_glyph: DrawableResource by lazy {
      DrawableResource(id = "drawable:menu_bar_glyph", items = setOf(
          ResourceItem(setOf(), "${MD}drawable/menu_bar_glyph.xml", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectDesktopMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("menu_bar_glyph", Res.drawable.menu_bar_glyph)
}
