/*
 * Builds the name-to-resource maps that the platform expects for drawables, strings, string
 * arrays, plurals and fonts, each one only once, on first access. Each property creates an empty
 * mutable map and hands it in turn to that resource kind's collector functions. All collectors for
 * one property share that one map and run in the order written. The result is exposed typed as a
 * read-only Map.
 */
package com.brivofen.ui.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.FontResource
import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringArrayResource
import org.jetbrains.compose.resources.StringResource

@Suppress("ObjectPropertyName", "UnusedPrivateProperty", "ObjectLiteralToLambda", "SpellCheckingInspection")
val Res.allDrawableResources: Map<String, DrawableResource> by lazy {
    val map = mutableMapOf<String, DrawableResource>()
    _collectCommonMainDrawable0Resources(map)
    _collectDesktopMainDrawable0Resources(map)
    map
}

@Suppress("ObjectPropertyName", "UnusedPrivateProperty", "ObjectLiteralToLambda", "SpellCheckingInspection")
val Res.allStringResources: Map<String, StringResource> by lazy {
    val map = mutableMapOf<String, StringResource>()
    // Collectors are called in name-sorted order, so the one numbered 10 runs right after 0 and
    // before 1.
    _collectCommonMainString0Resources(map)
    _collectCommonMainString10Resources(map)
    _collectCommonMainString1Resources(map)
    _collectCommonMainString2Resources(map)
    _collectCommonMainString3Resources(map)
    _collectCommonMainString4Resources(map)
    _collectCommonMainString5Resources(map)
    _collectCommonMainString6Resources(map)
    _collectCommonMainString7Resources(map)
    _collectCommonMainString8Resources(map)
    _collectCommonMainString9Resources(map)
    map
}

@Suppress("ObjectPropertyName", "UnusedPrivateProperty", "ObjectLiteralToLambda", "SpellCheckingInspection")
val Res.allStringArrayResources: Map<String, StringArrayResource> by lazy {
    // No collector is called here, so this map is always empty and every name lookup on it misses.
    val map = mutableMapOf<String, StringArrayResource>()
    map
}

@Suppress("ObjectPropertyName", "UnusedPrivateProperty", "ObjectLiteralToLambda", "SpellCheckingInspection")
val Res.allPluralStringResources: Map<String, PluralStringResource> by lazy {
    val map = mutableMapOf<String, PluralStringResource>()
    _collectCommonMainPlurals0Resources(map)
    map
}

@Suppress("ObjectPropertyName", "UnusedPrivateProperty", "ObjectLiteralToLambda", "SpellCheckingInspection")
val Res.allFontResources: Map<String, FontResource> by lazy {
    val map = mutableMapOf<String, FontResource>()
    _collectDesktopMainFont0Resources(map)
    map
}
