/*
 * Shows a dialog where the user types a referral code, applies it, sees any error, and then sees a
 * success screen. The caller owns the `TextFieldState`, and edits flow back out through
 * `actions.onChanged`. `model.state` picks the phase: `Submitting` locks the form, `Error` carries
 * a reason for the field, `Success` swaps the form for a confirmation, and any other state shows
 * the plain form. `ReferralClaimDialog` wraps the content in an alert dialog and blocks dismissal
 * while a submission runs. The content switches between `ClaimForm` and `ClaimSuccess`, and
 * `ClaimForm` builds `CodeField` and `ApplyButton`.
 */
package com.brivofen.ui.referral

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.KeyboardActionHandler
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.designsystem.requestFocusWithRetry
import com.brivofen.ui.designsystem.tweenOrSnap
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.referral_claim_apply
import com.brivofen.ui.resources.referral_claim_cancel
import com.brivofen.ui.resources.referral_claim_choose_plan
import com.brivofen.ui.resources.referral_claim_code_label
import com.brivofen.ui.resources.referral_claim_done
import com.brivofen.ui.resources.referral_claim_error_already
import com.brivofen.ui.resources.referral_claim_error_incomplete
import com.brivofen.ui.resources.referral_claim_error_invalid
import com.brivofen.ui.resources.referral_claim_error_not_available
import com.brivofen.ui.resources.referral_claim_error_not_eligible
import com.brivofen.ui.resources.referral_claim_error_not_found
import com.brivofen.ui.resources.referral_claim_error_rate_limited
import com.brivofen.ui.resources.referral_claim_error_self
import com.brivofen.ui.resources.referral_claim_error_sign_in
import com.brivofen.ui.resources.referral_claim_error_unavailable
import com.brivofen.ui.resources.referral_claim_text
import com.brivofen.ui.resources.referral_claim_text_link
import com.brivofen.ui.resources.referral_claim_text_link_plain
import com.brivofen.ui.resources.referral_claim_success_text
import com.brivofen.ui.resources.referral_claim_success_text_plain
import com.brivofen.ui.resources.referral_claim_success_title
import com.brivofen.ui.resources.referral_claim_title
import com.brivofen.ui.resources.referral_disabled
import kotlinx.coroutines.flow.drop
import org.jetbrains.compose.resources.stringResource

/**
 * Dialog for entering and applying a referral code. Edits of [input] are forwarded to [actions]; the dialog
 * can't be dismissed while a submission is in flight, and it switches to a success phase once the code applies.
 */
@Composable
fun ReferralClaimDialog(input: TextFieldState, model: ReferralClaimDialogModel, actions: ReferralClaimDialogActions) {
    // The collector below is long-lived, so it reads `actions` through updated state; it then
    // calls the latest `onChanged` without restarting when a new `actions` instance arrives.
    val currentActions by rememberUpdatedState(actions)
    // Keyed on `input`, so handing in a different `TextFieldState` cancels the old collector and
    // starts one on the new state.
    LaunchedEffect(input) {
        // `snapshotFlow` emits the current text as soon as collection starts, and `drop(1)`
        // discards it. Text already in the field, say "AB12", is not reported as an edit; only
        // later changes reach `onChanged`. Equal consecutive values are not re-emitted.
        snapshotFlow { input.text.toString() }.drop(1).collect { currentActions.onChanged(it) }
    }
    // `model.state` is read when dismissal is requested, not when the lambda is built. Because
    // `model` is a key, each new model produces a fresh lambda that sees its state.
    val onDismiss = remember(model, actions) {
        { if (model.state != ReferralClaimUiState.Submitting) actions.onDismiss() }
    }
    // Back presses and outside taps route through `onDismiss`, so they do nothing while
    // `Submitting`. The form's Cancel button is disabled in that phase as well.
    BasicAlertDialog(onDismissRequest = onDismiss) {
        ReferralClaimDialogContent(input = input, model = model, actions = actions)
    }
}

/**
 * Draws the dialog surface and the phase switch without the dialog window, so it can be hosted
 * directly with its own `modifier`.
 */
@Composable
fun ReferralClaimDialogContent(
    input: TextFieldState,
    model: ReferralClaimDialogModel,
    actions: ReferralClaimDialogActions,
    modifier: Modifier = Modifier,
) {
    // Passed to every fade and size spec below so each animation can honour the reduced-motion
    // setting.
    val reduced = LocalReducedMotion.current
    ReferralDialogSurface(modifier) {
        // Keying the content swap on the success flag (not the success model values) keeps identical
        // success emissions from re-running the entrance animation; error transitions reuse the
        // form branch.
        AnimatedContent(
            targetState = model.state,
            transitionSpec = {
                fadeIn(fadeSpec(220, reduced)) togetherWith fadeOut(fadeSpec(120, reduced)) using
                    SizeTransform(clip = false) { _, _ -> tweenOrSnap(220, reduced, AnimationConstants.Easings.inOut) }
            },
            label = "referral_claim_phase",
            contentKey = { it is ReferralClaimUiState.Success },
        ) { state ->
            when (state) {
                is ReferralClaimUiState.Success ->
                    ClaimSuccess(state = state, promisesBonus = model.promisesBonus, canChoosePlan = model.canChoosePlan, actions = actions)
                else -> ClaimForm(input = input, state = state, model = model, actions = actions)
            }
        }
    }
}

/**
 * Form phase, used for every state except `Success`. An `Error` state supplies the field's error
 * reason, and `Submitting` locks all inputs.
 */
@Suppress("LongMethod") // cohesive dialog phase composable
@Composable
private fun ClaimForm(
    input: TextFieldState,
    state: ReferralClaimUiState,
    model: ReferralClaimDialogModel,
    actions: ReferralClaimDialogActions,
) {
    // While submitting, this disables Cancel, the field and Apply, and swaps the Apply label for a
    // spinner.
    val submitting = state == ReferralClaimUiState.Submitting
    // Applying needs an idle dialog, no hold on the apply action and a non-blank code.
    val canApply = !submitting && !model.applyHeld && !input.text.isBlank()
    // Copied to a local so the null check in the `when` below smart-casts it to a non-null day
    // count.
    val friendDays = model.friendBonusDays
    // Link entry names the friend's bonus when its days are known; a typed code keeps the plain invitation.
    val introText = when {
        // `fromLink` is checked first, so a typed code gets the generic text even when the
        // friend's bonus days are known.
        !model.fromLink -> stringResource(Res.string.referral_claim_text)
        friendDays != null -> stringResource(Res.string.referral_claim_text_link, referralDaysUpTo(friendDays))
        else -> stringResource(Res.string.referral_claim_text_link_plain)
    }
    ReferralDialogLayout(
        title = stringResource(Res.string.referral_claim_title),
        actions = {
            TextButton(onClick = actions.onDismiss, enabled = !submitting) { Text(stringResource(Res.string.referral_claim_cancel)) }
            ApplyButton(enabled = canApply, submitting = submitting, onClick = actions.onApply)
        },
        icon = { Icon(Icons.Filled.Star, contentDescription = null) },
        content = {
            Text(introText)
            Spacer(Modifier.height(VpnSpacing.lg))
            CodeField(
                input = input,
                error = (state as? ReferralClaimUiState.Error)?.reason,
                enabled = !submitting,
                onDone = remember(canApply, actions) { { if (canApply) actions.onApply() } },
            )
        },
    )
}

/**
 * Entry field for the code. It takes focus while empty, is uppercased and formatted by the
 * referral code transformations, and IME Done submits through [onDone].
 */
@Suppress("LongMethod")
@Composable
private fun CodeField(
    input: TextFieldState,
    error: ReferralClaimError?,
    enabled: Boolean,
    onDone: () -> Unit,
) {
    // Remembered so the same requester stays attached to the field across recompositions.
    val requester = remember { FocusRequester() }
    // Runs once when the field enters composition. A field that already holds text at that point
    // is left unfocused; only an empty one asks for focus.
    LaunchedEffect(Unit) { if (input.text.isEmpty()) requestFocusWithRetry(requester) }
    // Resolved once so the accessibility error and the visible supporting text show the same
    // message.
    val errorText = error?.let { stringResource(it.messageRes()) }
    // The input transformation applies to stored text and the output transformation only to what
    // is displayed, so `input.text` holds the transformed entry without the display formatting.
    OutlinedTextField(
        state = input,
        modifier =
            Modifier
                .fillMaxWidth()
                .focusRequester(requester)
                .semantics { if (errorText != null) error(errorText) },
        enabled = enabled,
        textStyle = LocalTextStyle.current.copy(fontFeatureSettings = TABULAR_FIGURES),
        label = { Text(stringResource(Res.string.referral_claim_code_label)) },
        placeholder = { Text(CODE_PLACEHOLDER) },
        supportingText =
            if (errorText != null) {
                {
                    // The polite live region lets assistive tech announce a newly shown error
                    // without interrupting current speech.
                    Text(
                        text = errorText,
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        color = vpnColors().statusErrorInk,
                    )
                }
            } else {
                // A null slot drops the supporting-text area entirely when there is no error.
                null
            },
        isError = error != null,
        inputTransformation = ReferralCodeInputTransformation,
        outputTransformation = ReferralCodeOutputTransformation,
        keyboardOptions =
            KeyboardOptions(
                capitalization = KeyboardCapitalization.Characters,
                autoCorrectEnabled = false,
                keyboardType = KeyboardType.Ascii,
                imeAction = ImeAction.Done,
            ),
        onKeyboardAction = KeyboardActionHandler { onDone() },
        lineLimits = TextFieldLineLimits.SingleLine,
        shape = VpnRadius.unifiedShape,
    )
}

/** Apply action; while submitting, a spinner replaces the label without changing the button's size. */
@Composable
private fun ApplyButton(enabled: Boolean, submitting: Boolean, onClick: () -> Unit) {
    // `enabled` is false during submission because `canApply` already excludes that state, so
    // repeated taps can't re-submit.
    TextButton(onClick = onClick, enabled = enabled) {
        Box(contentAlignment = Alignment.Center) {
            // The label stays in layout at zero alpha, so it still sets the button's size and the
            // centred spinner overlays it without a width jump.
            Text(text = stringResource(Res.string.referral_claim_apply), modifier = Modifier.alpha(if (submitting) 0f else 1f))
            if (submitting) {
                CircularProgressIndicator(modifier = Modifier.size(SPINNER_SIZE), color = MaterialTheme.colorScheme.primary, strokeWidth = SPINNER_STROKE)
            }
        }
    }
}

/**
 * Success phase. Done dismisses the dialog, an optional button leads to plan selection, and the
 * body text appears only when a bonus is both promised and expected.
 */
@Composable
private fun ClaimSuccess(
    state: ReferralClaimUiState.Success,
    promisesBonus: Boolean,
    canChoosePlan: Boolean,
    actions: ReferralClaimDialogActions,
) {
    // `maxBonusDays` is an upper bound, so the copy reads "up to N days".
    val days = state.maxBonusDays
    // Null when the model doesn't promise a bonus or this claim doesn't expect one. Then the
    // content slot is passed as null and only the title, icon and buttons appear.
    val successText = when {
        !promisesBonus || !state.bonusExpected -> null
        days != null ->
            stringResource(Res.string.referral_claim_success_text, referralDaysUpTo(days))
        else -> stringResource(Res.string.referral_claim_success_text_plain)
    }
    ReferralDialogLayout(
        title = stringResource(Res.string.referral_claim_success_title),
        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        actions = {
            TextButton(onClick = actions.onDismiss) { Text(stringResource(Res.string.referral_claim_done)) }
            if (canChoosePlan) {
                // Shown only when the model allows choosing a plan; otherwise Done is the sole
                // action.
                TextButton(onClick = actions.onChoosePlan) { Text(stringResource(Res.string.referral_claim_choose_plan)) }
            }
        },
        icon = { Icon(Icons.Filled.CheckCircle, contentDescription = null) },
        content = if (successText != null) { { Text(successText) } } else null,
    )
}

/** Maps each claim error to its message. */
private fun ReferralClaimError.messageRes() = when (this) {
    // As an expression body on an enum, this `when` must cover every constant. Adding an error
    // value fails to compile until it gets a message here.
    ReferralClaimError.INCOMPLETE -> Res.string.referral_claim_error_incomplete
    ReferralClaimError.INVALID -> Res.string.referral_claim_error_invalid
    ReferralClaimError.NOT_FOUND -> Res.string.referral_claim_error_not_found
    ReferralClaimError.OWN_CODE -> Res.string.referral_claim_error_self
    ReferralClaimError.ALREADY_APPLIED -> Res.string.referral_claim_error_already
    ReferralClaimError.NOT_ELIGIBLE -> Res.string.referral_claim_error_not_eligible
    // A disabled programme reuses the general referral-disabled message rather than a
    // claim-specific one.
    ReferralClaimError.PROGRAM_DISABLED -> Res.string.referral_disabled
    ReferralClaimError.UNAVAILABLE -> Res.string.referral_claim_error_unavailable
    ReferralClaimError.RATE_LIMITED -> Res.string.referral_claim_error_rate_limited
    ReferralClaimError.SIGN_IN_REQUIRED -> Res.string.referral_claim_error_sign_in
    ReferralClaimError.NOT_AVAILABLE -> Res.string.referral_claim_error_not_available
}

/**
 * The OpenType tag for tabular figures, so every digit takes the same width and the code doesn't
 * shift sideways as characters are typed.
 */
private const val TABULAR_FIGURES = "tnum"
/**
 * Sized to fit inside the Apply button's label area, so the spinner fits within the size the
 * hidden label keeps.
 */
private val SPINNER_SIZE = 18.dp
private val SPINNER_STROKE = 2.dp

/**
 * A literal pattern rather than a string resource, so the placeholder reads the same in every
 * locale.
 */
private const val CODE_PLACEHOLDER = "XXXX-XXXX"
