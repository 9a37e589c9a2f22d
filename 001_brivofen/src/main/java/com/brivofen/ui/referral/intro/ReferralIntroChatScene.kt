/*
 * Draws a mock chat conversation as an animated referral intro scene: a header with a back arrow,
 * a drawn avatar and the friend's name, then an incoming question bubble, an outgoing invitation
 * bubble with a link preview and the referral link, and a pair of delivered ticks. ChatScene gets
 * a ChatSceneState from rememberIntroScene, keyed on active, and draws ChatScreen inside
 * IntroSceneCanvas. The state's animated values are read only inside graphicsLayer blocks or
 * lambdas passed down, so their changes reach the layer properties without rebuilding the layout
 * composables. Transform origins flip with layout direction so that each bubble grows from its
 * tail corner.
 */
package com.brivofen.ui.referral.intro

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.icons.ArrowLeft01
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.Tick01
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.brand_glyph
import com.brivofen.ui.resources.referral_intro_mock_friend
import com.brivofen.ui.resources.referral_intro_mock_link_bonus
import com.brivofen.ui.resources.referral_intro_mock_link_bonus_plain
import com.brivofen.ui.resources.referral_intro_mock_question
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

private val CHAT_PADDING = 10.dp
private val HEADER_TOP = 14.dp
private val HEADER_HEIGHT = 28.dp
private val AVATAR_SIZE = 22.dp
private val MESSAGES_TOP = 8.dp
private val QUESTION_MAX_WIDTH = 184.dp
private val BUBBLE_GAP = 6.dp
private val INVITATION_WIDTH = 184.dp
private val BRAND_TILE_SIZE = 24.dp
private val TICKS_GAP = 3.dp
private val TICK_SIZE = 12.dp
private val TICK_STEP = 5.dp
private val REPLY_RISE = 18.dp
/**
 * Bubbles grow from this scale to 1 as their progress goes from 0 to 1, so they never start from
 * zero size.
 */
private const val BUBBLE_START_SCALE = 0.92f
private const val GLYPH_SCALE = 1.4f

/**
 * The arguments are topStart, topEnd, bottomEnd, bottomStart, so the incoming tail is the
 * bottom-start corner and the outgoing tail is the bottom-end corner, matching the bubbles'
 * transform origins.
 */
private val IncomingShape = RoundedCornerShape(14.dp, 14.dp, 14.dp, 4.dp)
private val OutgoingShape = RoundedCornerShape(14.dp, 14.dp, 4.dp, 14.dp)

@Composable
fun ChatScene(
    code: String,
    friendDays: Int?,
    active: Boolean,
) {
    val state = rememberIntroScene(active) { ChatSceneState(it) }
    IntroSceneCanvas({ ChatScreen(state, code, friendDays) })
}

@Composable
private fun ChatScreen(
    state: ChatSceneState,
    code: String,
    friendDays: Int?,
) {
    val colors = vpnColors()
    Column(Modifier.fillMaxSize().background(colors.background)) {
        ChatHeader()
        // This layer's contentAlpha fades all messages together. Each bubble's own alpha is
        // applied inside it, so the two multiply.
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = CHAT_PADDING)
                .padding(top = MESSAGES_TOP)
                .graphicsLayer { alpha = state.contentAlpha.value },
        ) {
            // The bubbles get the IntroPop or a lambda rather than current values, so the animated
            // reads happen in their graphicsLayer blocks.
            QuestionBubble(state.question)
            Spacer(Modifier.height(BUBBLE_GAP))
            InvitationBubble({ state.reply.value }, code, friendDays)
            Spacer(Modifier.height(TICKS_GAP))
            DeliveredTicks { state.ticks.value }
        }
    }
}

@Composable
private fun ChatHeader() {
    val colors = vpnColors()
    // TransformOrigin and scaleX are not mirrored by layout direction, so RTL has to be checked by
    // hand here and in the bubbles.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    Column(Modifier.fillMaxWidth().background(colors.surface)) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = HEADER_TOP)
                .height(HEADER_HEIGHT)
                .padding(horizontal = CHAT_PADDING),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Mirror the back arrow in RTL layouts.
            Icon(
                HugeIcons.ArrowLeft01,
                contentDescription = null,
                modifier = Modifier.size(16.dp).graphicsLayer { scaleX = if (rtl) -1f else 1f },
                tint = colors.textPrimary,
            )
            Spacer(Modifier.width(6.dp))
            FriendAvatar()
            Spacer(Modifier.width(8.dp))
            Text(
                text = stringResource(Res.string.referral_intro_mock_friend),
                color = colors.textPrimary,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                style = MaterialTheme.typography.labelLarge,
            )
        }
        HorizontalDivider(color = colors.divider)
    }
}

@Composable
private fun FriendAvatar() {
    val colors = vpnColors()
    val ink = colors.textSecondary
    // The clip comes before the background and drawBehind, so the figure is cut to the circle.
    Box(
        Modifier
            .size(AVATAR_SIZE)
            .clip(CircleShape)
            .background(colors.switchTrackOff)
            .drawBehind {
                // Everything scales from the avatar width. At 22dp the head has a radius of about
                // 4.2dp, centred 8.8dp down. The oval runs from 0.67d to 1.27d, so it goes past
                // the bottom edge and the circle clip shapes it into shoulders.
                val d = size.width
                // Head and shoulders, proportional to the avatar size.
                drawCircle(ink, radius = d * 0.19f, center = Offset(d / 2f, d * 0.40f))
                drawOval(ink, topLeft = Offset(d * 0.19f, d * 0.67f), size = Size(d * 0.62f, d * 0.60f))
            },
    )
}

@Composable
private fun QuestionBubble(pop: IntroPop) {
    val colors = vpnColors()
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    Text(
        text = stringResource(Res.string.referral_intro_mock_question),
        modifier = Modifier
            .widthIn(max = QUESTION_MAX_WIDTH)
            .graphicsLayer {
                alpha = pop.alpha.value
                // This interpolates linearly between the start scale and 1. For example, progress
                // 0.5 gives 0.92 + 0.08 × 0.5 = 0.96.
                val s = BUBBLE_START_SCALE + (1f - BUBBLE_START_SCALE) * pop.progress.value
                scaleX = s
                scaleY = s
                // The pivot is the bottom-start corner, where IncomingShape has its small tail
                // corner. The graphicsLayer comes before background, so the bubble's fill scales
                // too.
                transformOrigin = TransformOrigin(if (rtl) 1f else 0f, 1f)
            }
            .background(colors.surfaceVariant, IncomingShape)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = colors.textPrimary,
        fontWeight = FontWeight.Normal,
        style = MaterialTheme.typography.labelMedium,
    )
}

@Composable
private fun ColumnScope.InvitationBubble(
    progress: () -> Float,
    code: String,
    friendDays: Int?,
) {
    val colors = vpnColors()
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    Column(
        Modifier
            .align(Alignment.End)
            .width(INVITATION_WIDTH)
            .graphicsLayer {
                // Reading progress here, in the layer block, keeps reply changes out of
                // composition. Alpha, rise and scale all follow this one value.
                val p = progress()
                alpha = p
                // At p = 0 the bubble sits 18dp below its place and is invisible. At p = 1 it is
                // in place at full size.
                translationY = (1f - p) * REPLY_RISE.toPx()
                val s = BUBBLE_START_SCALE + (1f - BUBBLE_START_SCALE) * p
                scaleX = s
                scaleY = s
                // The pivot is the bottom-end corner, the small corner of OutgoingShape. It is
                // mirrored for RTL.
                transformOrigin = TransformOrigin(if (rtl) 0f else 1f, 1f)
            }
            .background(colors.accent, OutgoingShape)
            .padding(4.dp),
    ) {
        LinkPreview(friendDays)
        // The shown link is built from code as given. maxLines = 2 stops a long code from growing
        // the bubble past two lines.
        Text(
            text = "link.example/r/$code",
            modifier = Modifier.padding(start = 4.dp, top = 4.dp, end = 4.dp, bottom = 2.dp),
            color = colors.onAccent,
            maxLines = 2,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

@Composable
private fun LinkPreview(friendDays: Int?) {
    val colors = vpnColors()
    // With a day count, the plural resource chooses its form by friendDays and also formats it in.
    // For example, 7 selects the form for 7 and inserts 7. With null, the plain wording is used.
    val bonus = friendDays?.let {
        pluralStringResource(Res.plurals.referral_intro_mock_link_bonus, it, it)
    } ?: stringResource(Res.string.referral_intro_mock_link_bonus_plain)
    Row(
        Modifier
            .fillMaxWidth()
            .background(colors.onAccent.copy(alpha = 0.14f), RoundedCornerShape(10.dp))
            .padding(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(BRAND_TILE_SIZE).background(colors.onAccent, RoundedCornerShape(7.dp)),
        ) {
            Image(
                painter = painterResource(Res.drawable.brand_glyph),
                contentDescription = null,
                // Enlarge the glyph within the tile.
                modifier = Modifier.fillMaxSize().graphicsLayer { scaleX = GLYPH_SCALE; scaleY = GLYPH_SCALE },
                colorFilter = ColorFilter.tint(colors.accent),
            )
        }
        Spacer(Modifier.width(8.dp))
        // The weight gives the texts the width left after the tile and spacer. That is 184 − 8
        // (bubble padding) − 10 (preview padding) − 24 − 8 = 134dp, where the bonus line can wrap
        // to two lines before it ellipsizes.
        Column(Modifier.weight(1f)) {
            Text(
                text = "Example App",
                color = colors.onAccent,
                fontWeight = FontWeight.SemiBold,
                style = MaterialTheme.typography.labelMedium,
                maxLines = 1,
            )
            Text(
                text = bonus,
                color = colors.onAccent.copy(alpha = 0.86f),
                fontWeight = FontWeight.Normal,
                style = MaterialTheme.typography.labelSmall,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
        }
    }
}

@Composable
private fun ColumnScope.DeliveredTicks(alpha: () -> Float) {
    val ink = vpnColors().accentInk
    // The box is 17dp wide, which is one tick plus the step, so the second tick fits inside the
    // box with its offset. The ticks overlap by 7dp.
    Box(
        Modifier
            .align(Alignment.End)
            .padding(end = 2.dp)
            .size(width = TICK_SIZE + TICK_STEP, height = TICK_SIZE)
            .graphicsLayer { this.alpha = alpha() },
    ) {
        Icon(HugeIcons.Tick01, contentDescription = null, modifier = Modifier.size(TICK_SIZE), tint = ink)
        Icon(
            HugeIcons.Tick01,
            contentDescription = null,
            modifier = Modifier.offset(x = TICK_STEP).size(TICK_SIZE),
            tint = ink,
        )
    }
}
