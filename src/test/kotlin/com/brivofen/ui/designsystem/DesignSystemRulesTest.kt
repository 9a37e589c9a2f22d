/*
 * Checks two design-system rules, each with one synchronous composition. The first is the width
 * bucket that rememberVpnAdaptive derives from the window size. The second is that VpnTheme in
 * light mode hands the same light palette to vpnColors readers and to Material's colour scheme.
 * Composables write what they read into local variables, which are asserted after compose returns.
 */
package com.brivofen.ui.designsystem

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Recomposer
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.WindowInfo
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.IntSize
import kotlin.coroutines.EmptyCoroutineContext
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertSame

class DesignSystemRulesTest {
    @Test
    fun widthBucketsSplitAt360And600Dp() {
        // Provides a fake WindowInfo of the given width at density 1 and reads the bucket inside
        // composition; the lateinit is filled during the pass, since setContent composes at once.
        fun bucketAt(widthDp: Int): VpnWidthBucket {
            lateinit var bucket: VpnWidthBucket
            val window = object : WindowInfo {
                override val isWindowFocused = true
                override val containerSize = IntSize(widthDp, 800)
            }
            // Density 1, so the window's pixels are dp.
            compose {
                CompositionLocalProvider(LocalWindowInfo provides window, LocalDensity provides Density(1f)) {
                    bucket = rememberVpnAdaptive().widthBucket
                }
            }
            return bucket
        }
        // Boundaries are lower-inclusive: 359 is Tight, 360 starts Phone, 599 is still Phone and
        // 600 starts Wide.
        assertEquals(VpnWidthBucket.Tight, bucketAt(359))
        assertEquals(VpnWidthBucket.Phone, bucketAt(360))
        assertEquals(VpnWidthBucket.Phone, bucketAt(599))
        assertEquals(VpnWidthBucket.Wide, bucketAt(600))
    }

    @Test
    fun lightThemeGivesLightColoursToVpnAndMaterialReaders() {
        lateinit var colors: VpnColors
        var primary = Color.Unspecified
        compose {
            VpnTheme(darkTheme = false) {
                colors = vpnColors()
                primary = MaterialTheme.colorScheme.primary
            }
        }
        // assertSame requires the theme to pass the palette object itself, not an equal copy.
        assertSame(VpnLightColors, colors)
        // Material's primary colour is expected to be the palette's accent.
        assertEquals(VpnLightColors.accent, primary)
    }

    // One synchronous composition pass, without a window or a frame clock.
    private fun compose(content: @Composable () -> Unit) {
        // Every node operation is ignored, because these composables are only read for values and
        // no tree is needed.
        val applier = object : AbstractApplier<Unit>(Unit) {
            override fun insertTopDown(index: Int, instance: Unit) = Unit
            override fun insertBottomUp(index: Int, instance: Unit) = Unit
            override fun remove(index: Int, count: Int) = Unit
            override fun move(from: Int, to: Int, count: Int) = Unit
            override fun onClear() = Unit
        }
        // The Recomposer is never run, so only the initial pass from setContent happens and
        // nothing recomposes; dispose releases the composition right after.
        val composition = Composition(applier, Recomposer(EmptyCoroutineContext))
        composition.setContent(content)
        composition.dispose()
    }
}
