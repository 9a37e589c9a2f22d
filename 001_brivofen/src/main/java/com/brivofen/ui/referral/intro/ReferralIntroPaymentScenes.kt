/*
 * Draws two animated mock scenes for the referral intro: a paywall where a finger taps the pay
 * button and a tick pill pops, and a lock screen where a push card drops in with an optional days
 * counter pill. Each public scene builds its state object through rememberIntroScene with active.
 * It hands that state's animated values to IntroSceneCanvas slots as lambdas, so the private
 * composables read them inside graphicsLayer blocks. The paywall's fixed row heights are also
 * summed into PAY_CENTER_Y, so the tap point and the laid-out button come from one set of
 * constants. Null day counts switch both scenes to plain copy.
 */
package com.brivofen.ui.referral.intro

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.Gift
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.Tick01
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.brand_logo
import com.brivofen.ui.resources.notification_prompt_now
import com.brivofen.ui.resources.products_plus_title
import com.brivofen.ui.resources.referral_intro_mock_bonus_row
import com.brivofen.ui.resources.referral_intro_mock_bonus_row_plain
import com.brivofen.ui.resources.referral_intro_mock_pay
import com.brivofen.ui.resources.referral_intro_mock_plan_half
import com.brivofen.ui.resources.referral_intro_mock_plan_month
import com.brivofen.ui.resources.referral_intro_mock_plan_year
import com.brivofen.ui.resources.referral_intro_mock_push_body
import com.brivofen.ui.resources.referral_intro_mock_push_body_plain
import com.brivofen.ui.resources.referral_intro_mock_push_title
import kotlin.math.roundToInt
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Paywall row heights and gaps; PaywallScreen sizes every row with these, so PAY_CENTER_Y below
 * comes out as 20 + 22 + 8 + 28 + 8 + 36 + 8 + 15 = 145dp and lines up with the button's real
 * centre.
 */
private val PAYWALL_PADDING = 12.dp
private val PAYWALL_TOP = 20.dp
private val TITLE_HEIGHT = 22.dp
private val PAYWALL_GAP = 8.dp
private val PERIOD_HEIGHT = 28.dp
private val BONUS_HEIGHT = 36.dp
private val PAY_HEIGHT = 30.dp
// Vertical centre of the pay button, summed from the paywall rows above it.
private val PAY_CENTER_Y =
    PAYWALL_TOP + TITLE_HEIGHT + PAYWALL_GAP + PERIOD_HEIGHT +
        PAYWALL_GAP + BONUS_HEIGHT + PAYWALL_GAP + PAY_HEIGHT / 2
/**
 * Bonus row scale at progress 0; it grows linearly to full size as progress reaches 1.
 */
private const val BONUS_START_SCALE = 0.96f

/**
 * Paywall scene: a mock paywall with a bonus row and a pay button, a tap on the
 * pay button, and a result pill with a check once paid.
 */
@Composable
fun PaywallScene(friendDays: Int?, active: Boolean) {
    val state = rememberIntroScene(active) { PaywallSceneState(it) }
    // The finger sits at half the scene width because the pay button fills the width between equal
    // side paddings; tap alpha and scale go in as lambdas, so the indicator reads the current
    // values when it uses them.
    IntroSceneCanvas(
        screen = { PaywallScreen(state, friendDays) },
        finger = { IntroTapIndicator(SCENE_SCREEN_WIDTH / 2, PAY_CENTER_Y, { state.tapAlpha.value }, { state.tapScale.value }) },
    ) {
        // Empty content: the pill shows only the tick icon, popping with state.paid and fading
        // with the shared content alpha.
        IntroResultPill(
            icon = HugeIcons.Tick01,
            pop = state.paid,
            contentAlpha = { state.contentAlpha.value },
        ) {}
    }
}

@Composable
private fun PaywallScreen(state: PaywallSceneState, friendDays: Int?) {
    val colors = vpnColors()
    // Rows stack from the top with fixed heights and PAYWALL_GAP spacers under PAYWALL_TOP
    // padding; changing any height, gap or row order moves the pay button away from PAY_CENTER_Y,
    // and the finger misses it.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(colors.background)
            .padding(horizontal = PAYWALL_PADDING)
            .padding(top = PAYWALL_TOP),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The title is forced to TITLE_HEIGHT instead of its measured text height, so the button
        // position stays computable from constants.
        Text(
            text = stringResource(Res.string.products_plus_title),
            modifier = Modifier.height(TITLE_HEIGHT),
            color = colors.textPrimary,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(Modifier.height(PAYWALL_GAP))
        PeriodSwitch()
        Spacer(Modifier.height(PAYWALL_GAP))
        // Values are passed as lambdas, not read here, so the reads happen inside graphicsLayer
        // and animation frames update the layer without recomposing this column.
        BonusRow(state.bonus, { state.contentAlpha.value }, friendDays)
        Spacer(Modifier.height(PAYWALL_GAP))
        PayButton({ state.press.value })
    }
}

/** Static month / half-year / year switch with the year segment selected. */
@Composable
private fun PeriodSwitch() {
    val colors = vpnColors()
    // Three weighted segments split the width left after the 3dp inner padding into equal thirds.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(PERIOD_HEIGHT)
            .background(colors.surfaceVariant, RoundedCornerShape(9.dp))
            .padding(3.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        PeriodSegment(stringResource(Res.string.referral_intro_mock_plan_month), selected = false)
        PeriodSegment(stringResource(Res.string.referral_intro_mock_plan_half), selected = false)
        PeriodSegment(stringResource(Res.string.referral_intro_mock_plan_year), selected = true)
    }
}

@Composable
private fun RowScope.PeriodSegment(label: String, selected: Boolean) {
    val colors = vpnColors()
    val shape = RoundedCornerShape(7.dp)
    Box(
        modifier = Modifier
            .weight(1f)
            .fillMaxHeight()
            .then(if (selected) Modifier.background(colors.accentContainer, shape).border(1.dp, colors.accentInk, shape) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            color = if (selected) colors.textPrimary else colors.textSecondary,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Medium,
            maxLines = 1,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** Bonus banner naming the friend's free days (plain copy when the count is unknown);
 *  fades and grows in with [pop], multiplied by [contentAlpha]. */
@Composable
private fun BonusRow(pop: IntroPop, contentAlpha: () -> Float, friendDays: Int?) {
    val colors = vpnColors()
    // A known count picks the plural form for that number and also formats it into the text, e.g.
    // 7 gives the form for 7 with 7 filled in; null falls back to the plain string.
    val text = friendDays?.let { pluralStringResource(Res.plurals.referral_intro_mock_bonus_row, it, it) }
        ?: stringResource(Res.string.referral_intro_mock_bonus_row_plain)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(BONUS_HEIGHT)
            .graphicsLayer {
                // Multiplying by the scene-wide content alpha keeps the row hidden while either
                // value is 0.
                alpha = pop.alpha.value * contentAlpha()
                // Example: progress 0 gives 0.96, 0.5 gives 0.98 and 1 gives full size.
                val s = BONUS_START_SCALE + (1f - BONUS_START_SCALE) * pop.progress.value
                scaleX = s; scaleY = s
            }
            .background(colors.accentContainer, RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Icon(HugeIcons.Gift, contentDescription = null, modifier = Modifier.size(14.dp), tint = colors.accentInk)
        Spacer(Modifier.width(7.dp))
        Text(
            text = text,
            color = colors.accentInk,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/** Filled accent pay button that shrinks slightly while [press] is applied. */
@Composable
private fun PayButton(press: () -> Float) {
    val colors = vpnColors()
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .height(PAY_HEIGHT)
            .graphicsLayer { val s = 1f - 0.04f * press(); scaleX = s; scaleY = s }
            .background(colors.accent, RoundedCornerShape(8.dp)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = stringResource(Res.string.referral_intro_mock_pay),
            color = colors.onAccent,
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Clock offset and font size; CLOCK_SIZE is also the clock's line height, so its text box is no
 * taller than the font size.
 */
private val CLOCK_TOP = 22.dp
private val CLOCK_SIZE = 40.sp

// Placement of the push card on the lock screen and the distance it drops in from.
private val PUSH_TOP = 76.dp
private val PUSH_INSET = 8.dp
private val PUSH_DROP = 14.dp
/**
 * Card scale at push progress 0, growing linearly to 1 with progress.
 */
private const val PUSH_START_SCALE = 0.97f

/**
 * Push scene: a lock screen where a push notification drops in, with a days
 * counter pill when [yourDays] is known.
 */
@Composable
fun PushScene(yourDays: Int?, active: Boolean) {
    val state = rememberIntroScene(active) { PushSceneState(it) }
    IntroSceneCanvas(
        screen = { LockScreen(state, yourDays) },
    ) {
        // Without a known count no counter pill is drawn, and the push card shows its plain body
        // text instead.
        if (yourDays != null) {
            DaysCounter(state, yourDays)
        }
    }
}

/** Result pill whose "+N" label counts up to [days] following [PushSceneState.count]. */
@Composable
private fun BoxScope.DaysCounter(state: PushSceneState, days: Int) {
    IntroResultPill(
        icon = HugeIcons.Gift,
        pop = state.counter,
        contentAlpha = { state.contentAlpha.value },
    ) {
        // The label is count times days, rounded: count 0.5 with 7 days gives 3.5, which
        // roundToInt turns into +4; the final "+7" text is passed as reserve.
        IntroPillLabel(text = "+${(state.count.value * days).roundToInt()}", reserve = "+$days")
    }
}

/** Lock screen backdrop with a clock and the push card sliding down into place. */
@Composable
private fun BoxScope.LockScreen(state: PushSceneState, yourDays: Int?) {
    val colors = vpnColors()
    // Backdrop gradient from surface tinted 18% towards accent at the top down to surfaceVariant
    // at the bottom.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(lerp(colors.surface, colors.accent, 0.18f), colors.surfaceVariant))),
    )
    Text(
        text = "9:41",
        modifier = Modifier.align(Alignment.TopCenter).padding(top = CLOCK_TOP),
        color = colors.textPrimary,
        fontSize = CLOCK_SIZE,
        fontWeight = FontWeight.Light,
        letterSpacing = (-1).sp,
        lineHeight = CLOCK_SIZE,
        style = MaterialTheme.typography.displayMedium,
    )
    // Padding is applied before fillMaxWidth, so the card spans the parent width minus PUSH_INSET
    // on each side and starts PUSH_TOP below the top edge.
    PushCard(
        yourDays = yourDays,
        modifier = Modifier
            .align(Alignment.TopCenter)
            .padding(top = PUSH_TOP)
            .padding(horizontal = PUSH_INSET)
            .fillMaxWidth()
            .graphicsLayer {
                // One progress value drives fade, drop and scale together, and the fade is further
                // multiplied by the content alpha.
                val p = state.push.value
                alpha = p * state.contentAlpha.value
                // At p = 0 the card sits PUSH_DROP (14dp) above its slot at 0.97 scale; p = 0.5
                // gives -7dp and 0.985, p = 1 rests in place at full size.
                translationY = -(1f - p) * PUSH_DROP.toPx()
                val s = PUSH_START_SCALE + (1f - PUSH_START_SCALE) * p
                scaleX = s; scaleY = s
            },
    )
}

/** Notification card with the app logo, a title and a body naming [yourDays] when known. */
@Composable
private fun PushCard(yourDays: Int?, modifier: Modifier) {
    val colors = vpnColors()
    val shape = RoundedCornerShape(14.dp)
    // Same rule as the bonus row: a known count selects and formats the plural body, null uses the
    // plain body.
    val body = yourDays?.let { pluralStringResource(Res.plurals.referral_intro_mock_push_body, it, it) }
        ?: stringResource(Res.string.referral_intro_mock_push_body_plain)
    Surface(
        modifier = modifier.shadow(elevation = 8.dp, shape = shape),
        shape = shape,
        color = colors.surfaceVariant,
        border = BorderStroke(1.dp, colors.outlineVariant),
    ) {
        Row(
            modifier = Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // The app logo as the push icon.
            Image(
                painter = painterResource(Res.drawable.brand_logo),
                contentDescription = null,
                modifier = Modifier
                    .size(30.dp)
                    .clip(RoundedCornerShape(7.dp)),
            )
            // weight(1f) gives the text column all the width left after the 30dp logo and the 9dp
            // spacing.
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(1.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // The weighted spacer pushes the time label to the right end of the header row.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("VaultVPN", color = colors.textPrimary, fontWeight = FontWeight.SemiBold, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                    Spacer(Modifier.weight(1f))
                    Text(
                        text = stringResource(Res.string.notification_prompt_now),
                        color = colors.textSecondary,
                        maxLines = 1,
                        style = MaterialTheme.typography.labelSmall,
                    )
                }
                Text(
                    text = stringResource(Res.string.referral_intro_mock_push_title),
                    color = colors.textPrimary,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelSmall,
                )
                // The body allows two lines before ellipsis, while the title above is cut to one.
                Text(
                    text = body,
                    color = colors.textPrimary,
                    fontWeight = FontWeight.Normal,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
    }
}
