/*
 * Declares the common drawables and a collector that registers them by short name in a map the
 * caller passes in. Each drawable is a lazily built DrawableResource with one image path and an
 * empty qualifier set. The collector reads every property, so one call creates all six objects.
 * Res.allDrawableResources calls it before the desktop collector.
 */
@file:OptIn(InternalResourceApi::class)

package com.brivofen.ui.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Prefix for every path below. It must match the prefix that Res.readBytes and Res.getUri add, so
 * "${MD}drawable/brand_logo.png" names the same file as readBytes("drawable/brand_logo.png").
 */
private const val MD: String = "composeResources/com.brivofen.ui.resources/"

@ResourceContentHash(-648801813)
internal val Res.drawable.brand_logo: DrawableResource by lazy {
      // The id carries a "drawable:" prefix, but the collector key is the bare name, so this
      // resource is stored under "brand_logo".
      DrawableResource(id = "drawable:brand_logo", items = setOf(
          ResourceItem(setOf(), "${MD}drawable/brand_logo.png", -1, -1),
      ))
    }

@ResourceContentHash(1734234351)
internal val Res.drawable.brand_glyph: DrawableResource by lazy {
      DrawableResource(id = "drawable:brand_glyph", items = setOf(
          ResourceItem(setOf(), "${MD}drawable/brand_glyph.png", -1, -1),
      ))
    }

@ResourceContentHash(-828843368)
internal val Res.drawable.onboarding_collage_04: DrawableResource by lazy {
      DrawableResource(id = "drawable:onboarding_collage_04", items = setOf(
          ResourceItem(setOf(), "${MD}drawable/onboarding_collage_04.webp", -1, -1),
      ))
    }

@ResourceContentHash(2051981247)
internal val Res.drawable.onboarding_collage_03: DrawableResource by lazy {
      DrawableResource(id = "drawable:onboarding_collage_03", items = setOf(
          ResourceItem(setOf(), "${MD}drawable/onboarding_collage_03.webp", -1, -1),
      ))
    }

@ResourceContentHash(728830563)
internal val Res.drawable.onboarding_collage_02: DrawableResource by lazy {
      DrawableResource(id = "drawable:onboarding_collage_02", items = setOf(
          ResourceItem(setOf(), "${MD}drawable/onboarding_collage_02.webp", -1, -1),
      ))
    }

@ResourceContentHash(619683013)
internal val Res.drawable.onboarding_collage_01: DrawableResource by lazy {
      DrawableResource(id = "drawable:onboarding_collage_01", items = setOf(
          ResourceItem(setOf(), "${MD}drawable/onboarding_collage_01.webp", -1, -1),
      ))
    }

@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // Keys go in alphabetical order, not declaration order, and this order sets the table's
  // iteration order. A repeated key would quietly replace the earlier entry.
  map.put("brand_glyph", Res.drawable.brand_glyph)
  map.put("brand_logo", Res.drawable.brand_logo)
  map.put("onboarding_collage_01", Res.drawable.onboarding_collage_01)
  map.put("onboarding_collage_02", Res.drawable.onboarding_collage_02)
  map.put("onboarding_collage_03", Res.drawable.onboarding_collage_03)
  map.put("onboarding_collage_04", Res.drawable.onboarding_collage_04)
}
