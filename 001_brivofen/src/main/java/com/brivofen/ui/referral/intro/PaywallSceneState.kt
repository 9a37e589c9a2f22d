package com.brivofen.ui.referral.intro

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Stable
import com.brivofen.ui.designsystem.AnimationConstants
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The paywall scene: the bonus pops in, a cursor taps pay, then the paid amount pops in.
 */
@Stable
class PaywallSceneState(finished: Boolean) : IntroSceneState() {

    /** Pops in first. */
    val bonus = IntroPop(finished)
    /** Arrives on the tap. */
    val paid = IntroPop(finished)
    /** The pointer alpha/scale + pay-button press. */
    val tapAlpha = Animatable(0f)
    val tapScale = Animatable(1f)
    val press = Animatable(0f)

    /** Bonus pops in, cursor taps, then the paid amount pops with the click. */
    override suspend fun playOnce() {
        bonus.play()
        delay(800)
        tapPay()                            // cursor taps pay
        paid.play()                         // appears after the tap
    }

    /** Cursor pops in next to pay, jolts to tap, presses, and pops away — one beat. */
    private suspend fun tapPay() {
        // coroutineScope returns only after every launched child ends, so paid pops in after the
        // cursor has faded and the press released. The beat lasts 260 + 110 + 260 = 630 ms.
        coroutineScope {
            // Snapped before the fade-in starts, so the cursor is already large when it becomes
            // visible.
            tapScale.snapTo(1.5f)                                            // pop in big
            launch { tapAlpha.animateTo(1f, tween(260, easing = AnimationConstants.Easings.out)) }
            tapScale.animateTo(1f, tween(260, easing = AnimationConstants.Easings.out))   // land…
            launch { press.animateTo(1f, tween(110, easing = AnimationConstants.Easings.out)) }
            tapScale.animateTo(0.8f, tween(110, easing = AnimationConstants.Easings.out)) // …then the quick tap
            launch { press.animateTo(0f, tween(260, easing = AnimationConstants.Easings.out)) }
            launch { tapScale.animateTo(1f, tween(260, easing = AnimationConstants.Easings.out)) }
            tapAlpha.animateTo(0f, tween(260, easing = AnimationConstants.Easings.out))   // pop away
        }
    }

    override suspend fun snapToOpening() = snapAll(shown = false)
    override suspend fun snapToFinal() = snapAll(shown = true)
    private suspend fun snapAll(shown: Boolean) {
        bonus.snapTo(shown); paid.snapTo(shown)
        // Cursor and press rest idle in both snaps, since they only show during the tap.
        tapAlpha.snapTo(0f); tapScale.snapTo(1f); press.snapTo(0f)
    }
}
