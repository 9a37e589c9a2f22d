/*
 * Shows a QR code for a nullable payload, with a spinner until an image is ready. The payload is
 * encoded off the main thread into a fixed-size bitmap, held in composition state and restarted
 * whenever the payload changes. The current bitmap, or its absence, drives an animated swap
 * between the image and the progress indicator. Reduced-motion settings shorten the transition and
 * drop its scaling.
 */
package com.brivofen.ui.install

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.scaleIn
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.Dp
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.localReducedMotion
import com.brivofen.ui.di.LocalUiGraph
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Pixel size requested from the encoder; ContentScale.Fit then scales it to whatever size the box
 * is given.
 */
private const val QR_BITMAP_PX: Int = 512
private const val QR_REVEAL_INITIAL_SCALE: Float = 0.94f

/**
 * Draws a QR code on a solid white surface. Encoding runs on a background dispatcher; a progress
 * indicator is shown until a bitmap is available.
 */
@Composable
fun QrCodeBox(
    payload: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    quietZone: Dp = VpnSpacing.sm,
) {
    val qrEncoder = LocalUiGraph.current.qrEncoder
    val reduced = localReducedMotion.current
    // The producer restarts whenever payload changes, which cancels any encoding still running for
    // the old value.
    val bitmap by produceState<ImageBitmap?>(initialValue = null, payload) {
        value =
            if (payload == null) {
                null
            } else {
                withContext(Dispatchers.Default) {
                    // runCatching turns any encoder exception into null, so a failed encode leaves
                    // the spinner showing instead of crashing composition.
                    runCatching { qrEncoder.encode(payload, QR_BITMAP_PX) }.getOrNull()
                }
            }
    }
    Box(
        modifier = modifier.clip(VpnRadius.unifiedShape).background(Color.White),
        contentAlignment = Alignment.Center,
    ) {
        // Each new bitmap instance, or a change to or from null, runs the transition below between
        // the old and new content.
        AnimatedContent(
            targetState = bitmap,
            transitionSpec = {
                val enterMs = if (reduced) 100 else 320
                val exitMs = if (reduced) 100 else 120
                val enterFade =
                    fadeIn(
                        animationSpec = tween(enterMs, easing = AnimationConstants.Easings.out),
                        initialAlpha = 0f,
                    )
                val enter =
                    if (reduced) {
                        // Under reduced motion, both enter and exit take 100 ms and there is no
                        // scale, only a fade.
                        enterFade
                    } else {
                        // The spring grows the code from 94% to full size while it fades in over
                        // 320 ms.
                        enterFade + scaleIn(
                            animationSpec = spring(dampingRatio = 0.7f, stiffness = 300f),
                            initialScale = QR_REVEAL_INITIAL_SCALE,
                        )
                    }
                enter togetherWith
                    fadeOut(
                        animationSpec = tween(exitMs, easing = AnimationConstants.Easings.out),
                        targetAlpha = 0f,
                    )
            },
            label = "qr_reveal",
        ) { bmp ->
            if (bmp != null) {
                Image(
                    bitmap = bmp,
                    contentDescription = contentDescription,
                    modifier = Modifier.fillMaxSize().padding(quietZone),
                    contentScale = ContentScale.Fit,
                )
            } else {
                // Shown while the payload is null, while encoding runs, or after encoding failed.
                CircularProgressIndicator()
            }
        }
    }
}
