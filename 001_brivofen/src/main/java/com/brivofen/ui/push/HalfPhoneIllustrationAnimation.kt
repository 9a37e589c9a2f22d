/*
 * Plays the half-phone illustration's entry: the phone animates to 1 first, then the push element
 * follows, each step suspending until it finishes.
 */
package com.brivofen.ui.push

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.fadeSpec
import kotlinx.coroutines.delay

private suspend fun animateHalfPhoneIllustration(reduced: Boolean, phone: Animatable<Float, AnimationVector1D>, push: Animatable<Float, AnimationVector1D>) {
    // With reduced motion, the phone jumps straight to its end value and only the push fades in.
    if (reduced) {
        phone.snapTo(1f)
        push.animateTo(1f, fadeSpec(220, reduced = true))
        return
    }
    phone.animateTo(1f, spring(dampingRatio = 1f, stiffness = 300f))
    // This 160 ms pause runs after the phone spring settles, so the two animations play in
    // sequence.
    delay(160L)
    push.animateTo(1f, tween(360, easing = AnimationConstants.Easings.out))
}
