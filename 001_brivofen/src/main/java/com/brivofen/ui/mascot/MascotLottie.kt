package com.brivofen.ui.mascot

import androidx.compose.foundation.Image
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.ColorFilter
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.resources.Res
import io.github.alexzhirkevich.compottie.LottieCompositionSpec
import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import io.github.alexzhirkevich.compottie.rememberLottiePainter

/**
 * Renders one mascot Lottie asset as a native vector via Compottie, respecting the shared
 * reduced-motion setting.
 */
@Composable
fun MascotLottie(
    path: String,
    modifier: Modifier = Modifier,
    iterations: Int = Int.MAX_VALUE,
    isPlaying: Boolean = true,
    contentDescription: String? = null,
    colorFilter: ColorFilter? = null,
) {
    // Swap the whole instance (composition + play state) when the asset path changes,
    // so no frame of the previous composition is shown.
    key(path) {
        // No key is passed here, so the enclosing key(path) is what makes a changed asset load
        // again.
        val composition by rememberLottieComposition {
            // The asset bytes are decoded as UTF-8 JSON text before the composition is parsed.
            LottieCompositionSpec.JsonString(Res.readBytes(path).decodeToString())
        }
        // Reduced motion: play nothing and run at most one iteration.
        val reduced = LocalReducedMotion.current
        // With the default Int.MAX_VALUE iterations, the animation keeps looping for as long as it
        // plays.
        val progress by animateLottieCompositionAsState(
            composition = composition,
            isPlaying = isPlaying && !reduced,
            iterations = if (reduced) 1 else iterations,
        )
        // Reduced motion: a fixed progress of 1f shows the final frame, still.
        val painter = rememberLottiePainter(
            composition = composition,
            progress = if (reduced) ({ 1f }) else ({ progress }),
        )
        // A null contentDescription leaves the mascot decorative to accessibility services.
        Image(
            painter = painter,
            contentDescription = contentDescription,
            modifier = modifier,
            colorFilter = colorFilter,
        )
    }
}
