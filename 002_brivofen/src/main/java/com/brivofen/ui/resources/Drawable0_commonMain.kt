/*
 * Declares the common-source drawables as lazily created DrawableResource extension properties on
 * Res.drawable, then registers them in a name-keyed map. Each resource has an id made of
 * "drawable:" and its own name. It holds exactly one ResourceItem with no qualifiers, whose file
 * path is built from the shared MD prefix. The collector function at the end reads each of the
 * twelve properties, so one call forces all of them to be created. The aggregate drawable map in
 * the collectors file fills itself through that call.
 */
package com.brivofen.ui.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi
import org.jetbrains.compose.resources.ResourceContentHash
import org.jetbrains.compose.resources.ResourceItem

/**
 * Prefix for every item path below, so brand_logo resolves to
 * composeResources/com.brivofen.ui.resources/drawable/brand_logo.png.
 */
private const val MD: String = "composeResources/com.brivofen.ui.resources/"


/**
 * The annotation targets the lazy delegate rather than the property itself, which is why it uses
 * the delegate: use-site target.
 */
@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(1734234351)
internal val Res.drawable.brand_glyph: DrawableResource by lazy {
    // The qualifier set is empty, so this drawable has a single variant, and its id suffix,
    // property name and file base name are all the same word.
    DrawableResource("drawable:brand_glyph", setOf(
            ResourceItem(emptySet(), "${MD}drawable/brand_glyph.png", -1, -1),
        ))
}


@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-648801813)
internal val Res.drawable.brand_logo: DrawableResource by lazy {
    DrawableResource("drawable:brand_logo", setOf(
            ResourceItem(emptySet(), "${MD}drawable/brand_logo.png", -1, -1),
        ))
}


/**
 * The onboarding collages, the referral gift and the trial image point at .webp files, while the
 * brand and auth-slide images point at .png files.
 */
@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(619683013)
internal val Res.drawable.onboarding_collage_01: DrawableResource by lazy {
    DrawableResource("drawable:onboarding_collage_01", setOf(
            ResourceItem(emptySet(), "${MD}drawable/onboarding_collage_01.webp", -1, -1),
        ))
}


@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(728830563)
internal val Res.drawable.onboarding_collage_02: DrawableResource by lazy {
    DrawableResource("drawable:onboarding_collage_02", setOf(
            ResourceItem(emptySet(), "${MD}drawable/onboarding_collage_02.webp", -1, -1),
        ))
}


@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(2051981247)
internal val Res.drawable.onboarding_collage_03: DrawableResource by lazy {
    DrawableResource("drawable:onboarding_collage_03", setOf(
            ResourceItem(emptySet(), "${MD}drawable/onboarding_collage_03.webp", -1, -1),
        ))
}


@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(-828843368)
internal val Res.drawable.onboarding_collage_04: DrawableResource by lazy {
    DrawableResource("drawable:onboarding_collage_04", setOf(
            ResourceItem(emptySet(), "${MD}drawable/onboarding_collage_04.webp", -1, -1),
        ))
}


@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(2063355847)
internal val Res.drawable.referral_gift_inflated: DrawableResource by lazy {
    DrawableResource("drawable:referral_gift_inflated", setOf(
            ResourceItem(emptySet(), "${MD}drawable/referral_gift_inflated.webp", -1, -1),
        ))
}


@OptIn(InternalResourceApi::class)
@delegate:ResourceContentHash(850371909)
internal val Res.drawable.trial_free: DrawableResource by lazy {
    DrawableResource("drawable:trial_free", setOf(
            ResourceItem(emptySet(), "${MD}drawable/trial_free.webp", -1, -1),
        ))
}


/**
 * The four auth-slide drawables carry no ResourceContentHash annotation. Apart from that, they are
 * built the same way as the ones above.
 */
@OptIn(InternalResourceApi::class)
internal val Res.drawable.auth_slide_chink: DrawableResource by lazy {
    DrawableResource("drawable:auth_slide_chink", setOf(
            ResourceItem(emptySet(), "${MD}drawable/auth_slide_chink.png", -1, -1),
        ))
}


@OptIn(InternalResourceApi::class)
internal val Res.drawable.auth_slide_independent: DrawableResource by lazy {
    DrawableResource("drawable:auth_slide_independent", setOf(
            ResourceItem(emptySet(), "${MD}drawable/auth_slide_independent.png", -1, -1),
        ))
}


@OptIn(InternalResourceApi::class)
internal val Res.drawable.auth_slide_nologs: DrawableResource by lazy {
    DrawableResource("drawable:auth_slide_nologs", setOf(
            ResourceItem(emptySet(), "${MD}drawable/auth_slide_nologs.png", -1, -1),
        ))
}


@OptIn(InternalResourceApi::class)
internal val Res.drawable.auth_slide_zerotrace: DrawableResource by lazy {
    DrawableResource("drawable:auth_slide_zerotrace", setOf(
            ResourceItem(emptySet(), "${MD}drawable/auth_slide_zerotrace.png", -1, -1),
        ))
}

/**
 * Keys are the bare names without the "drawable:" prefix the ids carry, so the key brand_logo maps
 * to the resource whose id is drawable:brand_logo. Reading each property runs its lazy initializer
 * once, and later calls get back the same instance. Calling this again therefore just puts the
 * same objects under the same keys, replacing whatever the map held for those names.
 */
@InternalResourceApi
internal fun _collectCommonMainDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  map.put("auth_slide_chink", Res.drawable.auth_slide_chink)
  map.put("auth_slide_independent", Res.drawable.auth_slide_independent)
  map.put("auth_slide_nologs", Res.drawable.auth_slide_nologs)
  map.put("auth_slide_zerotrace", Res.drawable.auth_slide_zerotrace)
  map.put("brand_glyph", Res.drawable.brand_glyph)
  map.put("brand_logo", Res.drawable.brand_logo)
  map.put("onboarding_collage_01", Res.drawable.onboarding_collage_01)
  map.put("onboarding_collage_02", Res.drawable.onboarding_collage_02)
  map.put("onboarding_collage_03", Res.drawable.onboarding_collage_03)
  map.put("onboarding_collage_04", Res.drawable.onboarding_collage_04)
  map.put("referral_gift_inflated", Res.drawable.referral_gift_inflated)
  map.put("trial_free", Res.drawable.trial_free)
}
