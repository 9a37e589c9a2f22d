/*
 * Builds lookup tables from a resource's short name to its resource object, one table per resource
 * kind. Each table starts as one mutable map that the collector functions fill in turn. Collectors
 * only call put, so a later collector replaces an earlier entry with the same key. That means
 * desktopMain entries win over commonMain entries of the same name.
 */
@file:OptIn(InternalResourceApi::class)

package com.brivofen.ui.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

// Each map is filled once, in order, from the generated per-source-set collectors.
public val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
      // mutableMapOf keeps insertion order, so this table lists the common drawables first and
      // menu_bar_glyph last.
      val map = mutableMapOf<String, DrawableResource>()
      _collectCommonMainDrawable0Resources(map)
      _collectDesktopMainDrawable0Resources(map)
      map
}

public val Res.allStringResources: Map<String, StringResource> by lazy {
      val map = mutableMapOf<String, StringResource>()
      _collectCommonMainString0Resources(map)
      _collectCommonMainString1Resources(map)
      _collectCommonMainString2Resources(map)
      _collectCommonMainString3Resources(map)
      _collectCommonMainString4Resources(map)
      _collectCommonMainString5Resources(map)
      _collectCommonMainString6Resources(map)
      _collectCommonMainString7Resources(map)
      map
}

public val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
      val map = mutableMapOf<String, StringArrayResource>()
      // No collector runs for string arrays, so this table is always empty.
      map
}

public val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
      val map = mutableMapOf<String, PluralStringResource>()
      _collectCommonMainPlurals0Resources(map)
      map
}

public val Res.allFontResources: Map<String, FontResource> by lazy {
      val map = mutableMapOf<String, FontResource>()
      _collectCommonMainFont0Resources(map)
      _collectDesktopMainFont0Resources(map)
      map
}
