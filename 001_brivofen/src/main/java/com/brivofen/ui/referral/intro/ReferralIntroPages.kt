/*
 * Builds the referral explainer: three swipeable pages, each an illustration scene above a title
 * and body text, plus step dots and the mapping from the route payload to `IntroContent`.
 * `toIntroContent` cleans the payload first, and the result feeds `IntroPager`, which renders
 * every page through `IntroPage`. `IntroPager` also measures hidden copies of the pages so the
 * frame height does not jump during a swipe. `StepDots` reads the current page through a lambda
 * and shows it as widened, tinted dots. `introStepTitle`, `IntroScene` and `pageText` all map page
 * 0, page 1 and any other index to the three steps.
 */
package com.brivofen.ui.referral.intro

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.constrainHeight
import androidx.compose.ui.unit.dp
import com.brivofen.data.referral.ReferralCode
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.tweenOrSnap
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.referral.withUnbreakableNumbers
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.referral_intro_step1_text
import com.brivofen.ui.resources.referral_intro_step1_title
import com.brivofen.ui.resources.referral_intro_step2_text_plain
import com.brivofen.ui.resources.referral_intro_step2_title
import com.brivofen.ui.resources.referral_intro_step3_text_no_push_plain
import com.brivofen.ui.resources.referral_intro_step3_text_plain
import com.brivofen.ui.resources.referral_intro_step3_title
import com.brivofen.ui.resources.referral_intro_step_cd
import com.brivofen.ui.resources.referral_intro_step2_text
import com.brivofen.ui.resources.referral_intro_step3_text
import com.brivofen.ui.resources.referral_intro_step3_text_no_push
import com.brivofen.ui.resources.referral_rule_3
import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import kotlin.math.max

/**
 * Sets how many probes `IntroPager` measures, how many dots `StepDots` draws and the total in the
 * step description; the page-to-step `when` blocks only cover 0, 1 and else.
 */
internal const val INTRO_PAGE_COUNT = 3

/** Last intro page index. */
internal const val INTRO_LAST_PAGE = INTRO_PAGE_COUNT - 1

/**
 * Passed to the chat scene whenever the payload's code does not normalize.
 */
private const val PLACEHOLDER_CODE = "K7M2QX9P"

/**
 * Horizontal pager for the intro pages whose height is the tallest of the live pager
 * and one hidden probe copy per page, so the frame keeps a stable size while swiping.
 */
@Composable
internal fun IntroPager(
    pager: PagerState,
    content: IntroContent,
) {
    // The pager must be the first child and the probes the rest, because the measure policy takes
    // `first()` as the pager and `drop(1)` as the probes.
    Layout(
        content = {
            // The live pager; only the settled page's scene is active.
            HorizontalPager(
                state = pager,
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.Top,
            ) { page ->
                IntroPage(page, content) {
                    // Only the settled page animates, so neighbouring pages that are partly
                    // visible mid-swipe keep their scenes still.
                    IntroScene(page, content, animate = page == pager.settledPage)
                }
            }
            // A probe per page, hidden from semantics, measured only for its height and never placed.
            repeat(INTRO_PAGE_COUNT) { page ->
                Box(Modifier.clearAndSetSemantics { }) {
                    // The probe's scene is empty, so its height covers only the padding, spacer
                    // and text; scene height enters the frame only through the live pager.
                    IntroPage(page, content) { }
                }
            }
        },
        measurePolicy = remember {
            // Remembered without keys because the policy reads nothing but its arguments and the
            // child order.
            MeasurePolicy { measurables, constraints ->
                val pagerPlaceable = measurables.first().measure(constraints)
                // Holds the pager's measured width, not a probe's; each probe is forced to this
                // exact width so its text wraps as it does on the live page.
                val firstProbe = pagerPlaceable.width
                // `maxOf` throws on an empty list, so this needs `INTRO_PAGE_COUNT` to be at least
                // 1.
                val allocatedHeight = measurables.drop(1).maxOf { measurable ->
                    measurable.measure(
                        Constraints(minWidth = firstProbe, maxWidth = firstProbe),
                    ).height
                }
                // For example, a live pager of 420 px with probe heights 150, 210 and 190 gives
                // 420, while a pager of 380 px with the same probes gives 380.
                val containerHeight = max(pagerPlaceable.height, allocatedHeight)
                // `constrainHeight` clamps the chosen height into the parent's min/max, so a
                // tighter parent can still cut the frame shorter than the tallest page.
                layout(firstProbe, constraints.constrainHeight(containerHeight)) {
                    // Pin the live pager top-aligned so shorter pages sit at the top of the frame.
                    pagerPlaceable.place(0, 0)
                }
            }
        },
    )
}

/**
 * One page of the explainer: the given scene, then the page text.
 */
@Composable
private fun IntroPage(
    page: Int,
    content: IntroContent,
    scene: @Composable () -> Unit,
) {
    // The live pages and the probes both go through this column, so their padding and text width
    // match and the probe heights stay comparable.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = VpnSpacing.xxl),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        scene()
        Spacer(Modifier.height(VpnSpacing.lg))
        PageText(page, content)
    }
}

/** Routes to the per-page illustration scene, forwarding the animation gate. */
@Composable
private fun IntroScene(
    page: Int,
    content: IntroContent,
    animate: Boolean,
) = when (page) {
    // Page 0 uses the code and the friend's days, page 1 the friend's days, and every other index
    // the user's own days.
    0 -> ChatScene(content.code, content.friendDays, animate)
    1 -> PaywallScene(content.friendDays, animate)
    else -> PushScene(content.yourDays, animate)
}

/**
 * Draws the step title (marked as a heading for accessibility), the body copy, and on the last
 * page an optional yearly cap note.
 */
@Composable
private fun PageText(
    page: Int,
    content: IntroContent,
) {
    val colors = vpnColors()
    Text(
        stringResource(introStepTitle(page)),
        modifier = Modifier
            .fillMaxWidth()
            .semantics { heading() },
        color = colors.textPrimary,
        textAlign = TextAlign.Center,
        fontWeight = FontWeight.SemiBold,
        style = MaterialTheme.typography.headlineSmall,
    )
    Spacer(Modifier.height(VpnSpacing.sm))
    val pageText = pageText(page, content)
    Text(
        pageText,
        modifier = Modifier.fillMaxWidth(),
        color = colors.textSecondary,
        textAlign = TextAlign.Center,
        style = MaterialTheme.typography.bodyMedium,
    )
    // Year cap note, shown only on the last page.
    val cap = content.yearCap
    // `toIntroContent` has already turned a non-positive cap into null, so this check alone hides
    // the note for missing or zero caps.
    if (page == INTRO_LAST_PAGE && cap != null) {
        Spacer(Modifier.height(VpnSpacing.sm))
        // `cap` is both the plural quantity and the format argument, so a cap of 3 selects the
        // plural form for 3 and inserts 3.
        Text(
            pluralStringResource(Res.plurals.referral_rule_3, cap, cap),
            modifier = Modifier.fillMaxWidth(),
            color = colors.textSecondary,
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Any index other than 0 or 1, including negatives, falls back to the step 3 title.
 */
private fun introStepTitle(page: Int): StringResource = when (page) {
    0 -> Res.string.referral_intro_step1_title
    1 -> Res.string.referral_intro_step2_title
    else -> Res.string.referral_intro_step3_title
}

/** Per-page body copy: falls back to plain strings when the numbers are missing. */
@Composable
private fun pageText(page: Int, content: IntroContent): String {
    val days = content.friendDays
    val youDays = content.yourDays
    // Branch order matters: every case after the two `page == 1` checks applies to all pages other
    // than 0 and 1. For example, page 2 with `yourDays` = 7 and `notifies` false reaches the
    // no-push plural with 7.
    val raw = when {
        page == 0 -> stringResource(Res.string.referral_intro_step1_text)
        page == 1 && days != null -> pluralStringResource(
            Res.plurals.referral_intro_step2_text,
            days,
            days,
        )
        page == 1 -> stringResource(Res.string.referral_intro_step2_text_plain)
        youDays != null && content.notifies -> pluralStringResource(
            Res.plurals.referral_intro_step3_text,
            youDays,
            youDays,
        )
        youDays != null -> pluralStringResource(
            Res.plurals.referral_intro_step3_text_no_push,
            youDays,
            youDays,
        )
        content.notifies -> stringResource(Res.string.referral_intro_step3_text_plain)
        else -> stringResource(Res.string.referral_intro_step3_text_no_push_plain)
    }
    // Every branch, plain or plural, passes through `withUnbreakableNumbers` before it is
    // returned.
    return raw.withUnbreakableNumbers()
}

/** Inactive dots are DOT_SIZE wide; the active dot widens to ACTIVE_DOT_WIDTH. */
private val DOT_SIZE = 6.dp
/**
 * Width a dot animates to while it marks the current page.
 */
private val ACTIVE_DOT_WIDTH = 20.dp
/**
 * Spacing between dots, set through `Arrangement.spacedBy`.
 */
private val DOT_GAP = 6.dp

/** Step dots with a single polite live-region description of the current step. */
@Composable
internal fun StepDots(current: () -> Int) {
    val reduceMotion = LocalReducedMotion.current
    val colors = vpnColors()
    // The lambda is called during composition, so this composable recomposes whenever the state
    // the caller reads inside it changes.
    val page = current()
    // The step number is shifted to one-based: page 0 formats with 1, `INTRO_PAGE_COUNT` (3) and
    // the step 1 title.
    val cd = stringResource(
        Res.string.referral_intro_step_cd,
        page + 1,
        INTRO_PAGE_COUNT,
        stringResource(introStepTitle(page)),
    )
    // `clearAndSetSemantics` replaces the dots' own semantics with one node, so accessibility
    // services announce a single polite description when the page changes.
    Row(
        modifier = Modifier.clearAndSetSemantics {
            contentDescription = cd
            liveRegion = LiveRegionMode.Polite
        },
        horizontalArrangement = Arrangement.spacedBy(DOT_GAP),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        repeat(INTRO_PAGE_COUNT) { index ->
            val active = index == page
            // Each dot animates toward 20 dp when active or 6 dp otherwise, with a 300 ms duration
            // and the reduced-motion flag passed to `tweenOrSnap`.
            val width by animateDpAsState(
                targetValue = if (active) ACTIVE_DOT_WIDTH else DOT_SIZE,
                animationSpec = tweenOrSnap(
                    300,
                    reduceMotion,
                    AnimationConstants.Easings.inOut,
                ),
                label = "introDotWidth",
            )
            // Accent for the active dot, faded secondary text colour for the others.
            val color by animateColorAsState(
                targetValue = if (active) colors.accent else colors.textSecondary.copy(alpha = 0.4f),
                animationSpec = tweenOrSnap(
                    300,
                    reduceMotion,
                    AnimationConstants.Easings.tint,
                ),
                label = "introDotColor",
            )
            // The fixed 6 dp height and `CircleShape` clip round the ends, so an inactive dot is a
            // 6×6 circle and the active dot a 20×6 pill.
            Box(
                modifier = Modifier
                    // Width is read in the layout phase, so the animation does not recompose.
                    .layout { measurable, constraints ->
                        val dotWidth = width.roundToPx()
                        // Setting the min and max width to the same value forces the child to
                        // exactly the animated width, whatever the parent allows.
                        val placeable = measurable.measure(
                            constraints.copy(minWidth = dotWidth, maxWidth = dotWidth),
                        )
                        layout(placeable.width, placeable.height) {
                            placeable.place(0, 0)
                        }
                    }
                    .height(DOT_SIZE)
                    .clip(CircleShape)
                    .drawBehind { drawRect(color) },
            )
        }
    }
}

/**
 * Normalize the route payload into what composition needs: a placeholder code when
 * none normalizes, and day counts kept only when positive.
 */
internal fun ReferralIntroNumbers.toIntroContent(): IntroContent {
    // When `normalize` returns null the placeholder is used, so the chat scene always has a code
    // to show.
    val code = ReferralCode.normalize(codeDisplay) ?: PLACEHOLDER_CODE
    // Values of zero or below become null, so `pageText` falls back to the plain strings and the
    // cap note is hidden; for example `friendDays` = 0 leads page 1 to
    // `referral_intro_step2_text_plain`.
    return IntroContent(
        code = code,
        friendDays = friendDays?.takeIf { it > 0 },
        yourDays = yourDays?.takeIf { it > 0 },
        yearCap = yearCap?.takeIf { it > 0 },
        notifies = notifies,
    )
}
