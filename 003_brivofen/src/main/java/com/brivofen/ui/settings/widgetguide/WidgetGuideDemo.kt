/*
 * Plays an automatic walkthrough on a WidgetGuideScene by animating its shared values: press,
 * lift, morph, contentAlpha and the finger's position, scale and alpha. runDemo loops through step
 * 0 (long press), step 1 (pick the glyph) and step 2 (widget), then fades out, switches the widget
 * size and starts again. showStill jumps straight to a step without animation. Steps that run
 * together are launched inside coroutineScope, so each helper returns only after all of its
 * animations have finished.
 */
package com.brivofen.ui.settings.widgetguide

import androidx.compose.animation.core.AnimationResult
import androidx.compose.animation.core.AnimationSpec
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.Easing
import androidx.compose.animation.core.TweenSpec
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.ui.geometry.Offset

import com.brivofen.ui.designsystem.AnimationConstants.Easings

import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Die automatische Demo spielt den Flow Schritt für Schritt ab — rein
 * koordinatengesteuert, mit den gemeinsamen Konstanten ([VAULT_CENTER],
 * [glyphFor], [glyphCenter]).
 */

fun guideMotion(reduced: Boolean, durationMs: Int, easing: Easing = Easings.out): AnimationSpec<Float> =
    if (reduced) snap() else tween(durationMs, easing = easing)

/**
 * Press is released while lift rises, both over 280 ms. The lift result is returned, but only
 * after the press animation has also ended. With reduced set, snap makes both values jump at once.
 */
suspend fun WidgetGuideScene.openMenu(reduced: Boolean): AnimationResult<Float, AnimationVector1D> = coroutineScope {
    launch { press.animateTo(0f, guideMotion(reduced, 280)) }
    lift.animateTo(1f, guideMotion(reduced, 280))
}

/**
 * Lift falls back while morph reaches 1 with inOut easing, both over 420 ms.
 */
suspend fun WidgetGuideScene.becomeWidget(reduced: Boolean): AnimationResult<Float, AnimationVector1D> = coroutineScope {
    launch { lift.animateTo(0f, guideMotion(reduced, 420)) }
    morph.animateTo(1f, guideMotion(reduced, 420, Easings.inOut))
}

/**
 * Only targets 0 and 1 place the finger. Any other target leaves it where it is.
 */
suspend fun WidgetGuideScene.showStill(target: Int) {
    snapTo(target)
    when (target) {
        0 -> {
            val c = VAULT_CENTER
            fingerX.snapTo(c.x)
            fingerY.snapTo(c.y)
            fingerScale.snapTo(1f)
            fingerAlpha.snapTo(1f)
        }
        1 -> {
            // The glyph depends on the current size, so the finger lands on the tile for that
            // size.
            val c = glyphCenter(glyphFor(size))
            fingerX.snapTo(c.x)
            fingerY.snapTo(c.y)
            fingerScale.snapTo(1f)
            fingerAlpha.snapTo(1f)
        }
    }
}

/**
 * Loops until the coroutine is cancelled. For example, from = 2 skips both gestures and only waits
 * 1800 ms before the size change. From = 1 skips the long press.
 */
suspend fun WidgetGuideScene.runDemo(from: Int) {
    var startStep = from
    // Nur der erste Durchlauf beginnt bei `from`, jeder weitere wieder bei 0.
    while (true) {
        snapTo(startStep)
        if (startStep != 2) {
            delay(400)
            if (startStep == 0) {
                // Schritt 0 → 1: Finger drückt lange
                demoHold()
                delay(700)
            }
            // Schritt 1 → 2: Finger tippt das Glyph
            demoPick()
        }
        delay(1800)
        // Ausblenden, Widget-Größe wechseln und von vorn einblenden
        contentAlpha.animateTo(0f, tween(260, easing = Easings.out))
        // SMALL becomes MEDIUM and every other size becomes SMALL.
        size = if (size == GuideWidgetSize.SMALL) GuideWidgetSize.MEDIUM else GuideWidgetSize.SMALL
        snapTo(0)
        contentAlpha.snapTo(0f)
        contentAlpha.animateTo(1f, tween(260, easing = Easings.out))
        startStep = 0
    }
}

private suspend fun WidgetGuideScene.demoHold() {
    // The finger shrinks to 0.7 while press rises over the same 550 ms.
    fingerAppears(VAULT_CENTER)
    val hold: TweenSpec<Float> = tween(550, easing = Easings.inOut)
    coroutineScope {
        launch { fingerScale.animateTo(0.7f, hold) }
        press.animateTo(1f, hold)
    }
    step = 1
    // Step 1 is set only after the hold finishes. The finger then fades while the menu opens.
    coroutineScope { launch { fingerLifts() }; openMenu(reduced = false) }
}

private suspend fun WidgetGuideScene.demoPick() {
    // This is recomputed on each call because runDemo changes size between loops.
    val tile = glyphCenter(glyphFor(size))
    fingerAppears(tile)
    // A short 110 ms squeeze stands for the tap before step 2 is set.
    fingerScale.animateTo(0.8f, tween(110, easing = Easings.out))
    step = 2
    coroutineScope { launch { fingerLifts() }; becomeWidget(reduced = false) }
}

/** Erscheinen am Zielpunkt und danach zur Greifhaltung schrumpfen. */
private suspend fun WidgetGuideScene.fingerAppears(at: Offset) = coroutineScope {
    // The finger starts at 1.5x and shrinks to 1 while fading in over 260 ms.
    fingerX.snapTo(at.x); fingerY.snapTo(at.y)
    fingerScale.snapTo(1.5f)
    launch { fingerAlpha.animateTo(1f, tween(260, easing = Easings.out)) }
    fingerScale.animateTo(1f, tween(260, easing = Easings.out))
}

/**
 * The finger grows back to 1 while fading out, in parallel.
 */
private suspend fun WidgetGuideScene.fingerLifts() = coroutineScope {
    launch { fingerScale.animateTo(1f, tween(260, easing = Easings.out)) }
    fingerAlpha.animateTo(0f, tween(260, easing = Easings.out))
}
