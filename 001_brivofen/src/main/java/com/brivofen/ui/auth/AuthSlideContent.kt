package com.brivofen.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.interaction.collectIsDraggedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnAdaptive
import kotlinx.coroutines.delay
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Maximum height of the illustration band at the top of an auth slide; smaller
 * on compact-height windows.
 */
private val SlideImageHeight = 56.dp
private val SlideImageHeightCompact = 40.dp

/** The slide-illustration tile behind the artwork. Theme-invariant. */
private val AuthSlideTile = Color(0xFF000000)

/**
 * Auto-advances the slide pager every 4.5 seconds, unless reduced motion is on,
 * the carousel is paused or the user is dragging the pager.
 */
@Composable
internal fun AutoAdvanceSlides(
    pagerState: PagerState,
    paused: Boolean,
) {
    val reducedMotion = LocalReducedMotion.current
    // A manual swipe must not be yanked away by the auto-advance timer: while the
    // user drags the pager, the auto-advance effect stops.
    val userDragging by pagerState.interactionSource.collectIsDraggedAsState()

    // Reduced motion: don't auto-advance the carousel.
    if (reducedMotion || paused) return
    // Keyed on userDragging, so the start of a drag restarts this effect and it returns at once,
    // and the end of the drag restarts it again with a fresh timer. Because of the early return
    // above, turning on paused or reduced motion drops this effect from composition and cancels
    // the running loop.
    LaunchedEffect(pagerState, userDragging) {
        if (userDragging) return@LaunchedEffect
        // Ends only when the effect is cancelled by a key change or by leaving composition.
        while (true) {
            // The wait comes before each scroll, so after any restart the first advance comes a
            // full 4.5 s later. The animation's own duration adds to each interval.
            delay(SLIDE_AUTO_ADVANCE_MS)
            // Reads currentPage at each tick, so the next advance starts from whatever page the
            // user last swiped to.
            pagerState.animateScrollToPage(page = pagerState.currentPage + 1)
        }
    }
}

/**
 * One slide body: illustration above the title + message.
 */
@Composable
internal fun AuthSlideContent(slide: AuthSlide) {
    val isCompactHeight = vpnAdaptive().isCompactHeight
    val imageHeight = if (isCompactHeight) SlideImageHeightCompact else SlideImageHeight
    // The illustration band takes the height it needs up to [imageHeight] and no
    // more (`heightIn(max = …)`), and `weight(1f, fill = false)` lets it give up
    // space to the title and message instead of pushing them off the bottom; the
    // square illustration then shrinks to fit (`aspectRatio`).
    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // A null description keeps the artwork out of accessibility services, since the title and
        // message carry the slide's meaning.
        Image(
            painter = painterResource(slide.illustration),
            contentDescription = null,
            modifier = Modifier
                .weight(1f, fill = false)
                .heightIn(max = imageHeight)
                .aspectRatio(1f)
                .clip(VpnRadius.calloutShape)
                .background(AuthSlideTile),
            contentScale = ContentScale.Fit,
        )

        Spacer(Modifier.height(VpnSpacing.md))

        Text(
            text = stringResource(slide.title),
            color = AuthTitle,
            style = MaterialTheme.typography.titleLarge,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )

        Spacer(Modifier.height(VpnSpacing.xs))

        Text(
            text = stringResource(slide.message),
            color = AuthMessage,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth(),
        )
    }
}
