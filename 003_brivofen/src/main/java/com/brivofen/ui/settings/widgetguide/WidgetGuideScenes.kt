/*
 * Builds a scene for each reduced-motion setting and drives it only while the lifecycle is
 * resumed.
 */
package com.brivofen.ui.settings.widgetguide

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.brivofen.ui.designsystem.LocalReducedMotion

const val WIDGET_GUIDE_STEP_COUNT = 3

const val STEP_HOLD = 0
const val STEP_SIZE = 1
const val STEP_DONE = 2

@Composable
fun rememberWidgetGuideScene(): WidgetGuideScene {
    val reducedMotion = LocalReducedMotion.current
    // A change in reduced motion creates a new scene, which restarts the effect keyed on it.
    val scene = remember(reducedMotion) { WidgetGuideScene(reducedMotion) }
    val lifecycleOwner = LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    LaunchedEffect(scene, lifecycle) {
        // The drive is cancelled on leaving RESUMED and starts again on each resume.
        lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) { scene.drive() }
    }
    return scene
}
