package com.brivofen.ui.referral

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.unit.LayoutDirection
import com.brivofen.core.util.formatCalendarDate
import com.brivofen.data.referral.ReferralDate
import com.brivofen.data.referral.ReferralProgram
import com.brivofen.ui.platform.rememberUiLocaleTag
import com.brivofen.ui.products.clampToShippedUiLanguage
import com.brivofen.ui.products.shortPeriodLabel
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.referral_card_text
import com.brivofen.ui.resources.referral_card_text_plain
import com.brivofen.ui.resources.referral_days_amount
import com.brivofen.ui.resources.referral_days_up_to
import com.brivofen.ui.resources.referral_enter_code_desc
import com.brivofen.ui.resources.referral_enter_code_desc_plain
import com.brivofen.ui.resources.referral_paused
import com.brivofen.ui.resources.referral_rewards_paused_note
import com.brivofen.ui.resources.referral_settings_desc
import com.brivofen.ui.resources.referral_settings_desc_plain
import com.brivofen.ui.resources.referral_share_code_line
import com.brivofen.ui.resources.referral_share_message
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource
import kotlin.math.abs

// Separates the invite sentence from the code line in the shared message.
private const val MESSAGE_LINE_BREAK = "\n"

private const val PLUS_SIGN = '+'
private const val MINUS_SIGN = '\u2212' // U+2212 MINUS SIGN

// Keeps a signed number in left-to-right order inside a right-to-left layout.
private const val LEFT_TO_RIGHT_MARK = '\u200e'

// Shown when there is no positive reward.
private const val NO_REWARD = "\u2014"

// Keeps the parts of a formatted date on one line.
private const val NO_BREAK_SPACE = '\u00a0'

/**
 * The full share message: the invite sentence with the link, followed by a line with the code.
 *
 * Returns null while the links, the code or the chosen link are missing.
 *
 * When [viaShareSheet] is true the Play link from the program's links is used; otherwise [webLink].
 */
@Composable
public fun rememberReferralShareMessage(
    program: ReferralProgram.Enabled,
    viaShareSheet: Boolean,
    webLink: String?,
): String? {
    val links = program.links
    val code = program.codeDisplay

    val shareUrl = if (viaShareSheet) links?.play else webLink
    // The links object is required even when the web link is used, so a missing program link set
    // yields null regardless of webLink.
    if (links == null || code == null || shareUrl == null) return null

    val invite = stringResource(Res.string.referral_share_message, shareUrl)
    val codeLine = stringResource(Res.string.referral_share_code_line, code)
    // Keyed on the resolved strings, so a new link, code or language rebuilds the message.
    return remember(invite, codeLine) { invite + MESSAGE_LINE_BREAK + codeLine }
}

/**
 * The landing card's invitation, with both amounts named. Falls back to the plain wording when
 * either amount is missing.
 */
@Composable
public fun referralCardText(program: ReferralProgram.Enabled): String {
    val friendDays = program.maxRefereeDays
    val yourDays = program.maxReferrerDays
    // Paused referrer rewards take precedence over the amounts.
    val text = when {
        program.referrerRewardsPaused -> stringResource(Res.string.referral_rewards_paused_note)
        friendDays == null || yourDays == null -> stringResource(Res.string.referral_card_text_plain)
        else -> stringResource(Res.string.referral_card_text, referralDaysUpTo(friendDays), referralDaysUpTo(yourDays))
    }
    // Applied after the choice, so the paused note passes through it as well.
    return text.withUnbreakableNumbers()
}

/** Subtitle of the referral row in settings. */
@Composable
public fun referralSettingsSubtitle(program: ReferralProgram.Enabled): String {
    // The referrer amount is only quoted when the user can invite.
    val yourDays = program.maxReferrerDays.takeIf { program.canInvite }
    val text = when {
        // A paused note is shown only when the user can invite; otherwise yourDays is null and the
        // plain wording is used.
        program.canInvite && program.referrerRewardsPaused -> stringResource(Res.string.referral_paused)

        // The day count both picks the plural form and fills the number, so 1 picks the singular
        // form and 30 the plural.
        yourDays != null ->
            pluralStringResource(Res.plurals.referral_settings_desc, yourDays, yourDays).withUnbreakableNumbers()

        else -> stringResource(Res.string.referral_settings_desc_plain)
    }
    return text
}

/** Subtitle of the enter-code row, in the same voice as [referralSettingsSubtitle]. */
@Composable
public fun referralEnterCodeSubtitle(maxRefereeDays: Int?): String {
    // Only null falls back to the plain wording; zero still goes through the plural resource.
    val text = when (maxRefereeDays) {
        null -> stringResource(Res.string.referral_enter_code_desc_plain)
        else ->
            pluralStringResource(Res.plurals.referral_enter_code_desc, maxRefereeDays, maxRefereeDays)
                .withUnbreakableNumbers()
    }
    return text
}

/** "Up to N days", with the plural form chosen by [days]. */
@Composable
public fun referralDaysUpTo(days: Int): String =
    pluralStringResource(Res.plurals.referral_days_up_to, days, days).withUnbreakableNumbers()

/** A signed day delta such as "+7" or "−30" days. */
@Composable
public fun referralSignedDays(days: Int): String {
    val number = when {
        days > 0 -> signedNumber(PLUS_SIGN, days)
        // The magnitude is passed so the sign isn't doubled: -7 formats as "−7", not "−-7".
        days < 0 -> signedNumber(MINUS_SIGN, -days)
        else -> "0"
    }
    // The plural form keys on the magnitude only.
    return pluralStringResource(Res.plurals.referral_days_amount, abs(days), number).withUnbreakableNumbers()
}

/** A reward of "+N days", or a dash when [days] is not positive. */
@Composable
public fun referralRewardDays(days: Int): String =
    if (days > 0) {
        pluralStringResource(Res.plurals.referral_days_amount, days, signedNumber(PLUS_SIGN, days))
            .withUnbreakableNumbers()
    } else {
        // Zero and negative values both show the dash, unlike referralSignedDays, which prints "0"
        // or a minus.
        NO_REWARD
    }

/** A subscription period as a short label. */
@Composable
public fun referralPeriodName(periodDays: Int): String =
    shortPeriodLabel(periodDays).withUnbreakableNumbers()

/**
 * A calendar date formatted for the UI language, with no-break spaces so it stays on one line.
 */
@Composable
public fun rememberReferralDate(date: ReferralDate): String {
    // The formatted text is cached per date and clamped locale, so a language change re-formats
    // it.
    val locale = rememberUiLocaleTag().clampToShippedUiLanguage()
    return remember(date, locale) {
        // Only ASCII spaces are replaced; any other space character from the formatter is kept as
        // is.
        formatCalendarDate(date.year, date.month, date.day, locale)
            .replace(' ', NO_BREAK_SPACE)
    }
}

/**
 * Without the mark a signed number reorders in a right-to-left layout — "-7" reading "7-".
 */
@Composable
private fun signedNumber(sign: Char, magnitude: Int): String {
    val number = "$sign$magnitude"
    // The mark is added only in right-to-left layouts, so left-to-right text gets the bare number.
    return if (LocalLayoutDirection.current == LayoutDirection.Rtl) "$LEFT_TO_RIGHT_MARK$number" else number
}
