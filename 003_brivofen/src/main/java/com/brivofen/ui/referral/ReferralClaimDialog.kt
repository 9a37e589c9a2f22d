/*
 * Shows a modal bottom sheet where the user enters a referral code and sees either the claim form
 * or a success message. The host owns the `TextFieldState` and the model, and receives every event
 * through the actions bundle. Text edits flow back to the host from a snapshot collector. The
 * sheet refuses to hide while `model.state` is `Submitting`. `ReferralClaimDialogContent` fades
 * between the form (field plus apply button) and the success content, and each
 * `ReferralClaimError` is turned into a localized message for the field.
 */
package com.brivofen.ui.referral

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.text.input.TextFieldLineLimits
import androidx.compose.foundation.text.input.TextFieldState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.SheetValue
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.error
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign

import com.brivofen.ui.components.BottomSheetContainer
import com.brivofen.ui.designsystem.AnimationConstants
import com.brivofen.ui.designsystem.LocalReducedMotion
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.designsystem.components.VpnButtonStyle
import com.brivofen.ui.designsystem.fadeSpec
import com.brivofen.ui.designsystem.requestFocusWithRetry
import com.brivofen.ui.designsystem.tileRim
import com.brivofen.ui.designsystem.tweenOrSnap
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.common_done
import com.brivofen.ui.resources.referral_claim_apply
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
import com.brivofen.ui.resources.referral_claim_field_label
import com.brivofen.ui.resources.referral_claim_success_plans
import com.brivofen.ui.resources.referral_claim_success_text
import com.brivofen.ui.resources.referral_claim_success_text_plain
import com.brivofen.ui.resources.referral_claim_success_title
import com.brivofen.ui.resources.referral_claim_text
import com.brivofen.ui.resources.referral_claim_text_link
import com.brivofen.ui.resources.referral_claim_text_link_plain
import com.brivofen.ui.resources.referral_claim_title
import com.brivofen.ui.resources.referral_disabled

import kotlinx.coroutines.flow.drop

import org.jetbrains.compose.resources.StringResource
import org.jetbrains.compose.resources.stringResource

/**
 * Bottom sheet for applying a referral code. While a claim is submitting, the sheet cannot be dismissed.
 *
 * @param input Hoisted [TextFieldState] carrying the claim code.
 * @param model The UI model; `model.state == Submitting` shows the progress state.
 * @param actions The bundled event callbacks from the host.
 */
@Composable
fun ReferralClaimDialog(
    input: TextFieldState,
    model: ReferralClaimDialogModel,
    actions: ReferralClaimDialogActions,
) {
    // Reports edits to the host, skipping the initial value.
    val latestActions by rememberUpdatedState(actions)
    // The effect is keyed on `input`, so passing a different `TextFieldState` restarts collection.
    // `drop(1)` skips the value read when collection starts, so opening the sheet with prefilled
    // text reports no edit.
    LaunchedEffect(input) {
        // `snapshotFlow` emits only when the string differs from the previous one, so a cursor or
        // selection move that leaves the text unchanged reports nothing.
        snapshotFlow { input.text.toString() }.drop(1).collect {
            // The collector runs for the life of the effect, so it reads `latestActions` to call
            // the newest callback without restarting.
            latestActions.onEdited()
        }
    }

    // While a claim is in flight the sheet is modal-blocked: a drag-down must not dismiss it.
    val submitting by rememberUpdatedState(newValue = model.state == ReferralClaimUiState.Submitting)
    // The sheet state is remembered once, so its lambda reads `submitting` through
    // `rememberUpdatedState` to see the current value. Only a move to `Hidden` while submitting is
    // vetoed. For example, dragging down during a claim returns false and the sheet stays
    // expanded, while expanding is always allowed.
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { value -> value != SheetValue.Hidden || !submitting },
    )
    // The dismiss request carries the same guard as `confirmValueChange`, so a dismissal that does
    // not pass through the sheet state is also ignored while submitting.
    BottomSheetContainer(
        onDismiss = { if (!submitting) actions.onDismiss() },
        sheetState = sheetState,
    ) {
        // The padding comes after `verticalScroll`, so it sits inside the scrolling area and
        // scrolls with the content when the sheet is shorter than the form.
        ReferralClaimDialogContent(
            input = input,
            model = model,
            actions = actions,
            modifier = Modifier.fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = VpnScreenPadding.horizontal())
                .padding(bottom = VpnSpacing.xxl),
        )
    }
}

/**
 * Switches between the claim form and the success content with a fade. The content key only distinguishes form from
 * success, so changes between form states don't animate.
 */
@Composable
internal fun ReferralClaimDialogContent(
    input: TextFieldState,
    model: ReferralClaimDialogModel,
    actions: ReferralClaimDialogActions,
    modifier: Modifier = Modifier,
) {
    // The reduced-motion flag is read once here and passed to every spec builder in the transition
    // below.
    val reducedMotion = LocalReducedMotion.current
    // Because of `contentKey`, the non-success states (for example submitting and error) share one
    // content slot and update in place. Only entering or leaving `Success` runs the fade, with 220
    // passed for fade-in and 120 for fade-out. `SizeTransform(clip = false)` lets the sheet resize
    // without cutting off the content during the change.
    AnimatedContent(
        targetState = model.state,
        modifier = modifier,
        transitionSpec = {
            fadeIn(fadeSpec(220, reducedMotion)) togetherWith
                fadeOut(fadeSpec(120, reducedMotion)) using
                SizeTransform(clip = false) { _, _ ->
                    tweenOrSnap(220, reducedMotion, AnimationConstants.Easings.InOut)
                }
        },
        label = "referral_claim_phase",
        contentKey = { it is ReferralClaimUiState.Success },
    ) { state ->
        if (state is ReferralClaimUiState.Success) {
            // `promisesBonus` and `canChoosePlan` come from the model, not from the success state
            // itself.
            ClaimSuccess(
                state = state,
                promisesBonus = model.promisesBonus,
                canChoosePlan = model.canChoosePlan,
                actions = actions,
            )
        } else {
            // The form gets the lambda's `state`, not `model.state`, so while fading out toward
            // success the outgoing form keeps rendering its last form state. Flags like
            // `applyHeld` still come from the current model.
            ClaimForm(input = input, state = state, model = model, actions = actions)
        }
    }
}

/** Sheet title with an optional description below it, shared by the form and the success content. */
@Composable
private fun SheetHeading(
    title: String,
    text: String?,
    titleModifier: Modifier = Modifier,
) {
    // Marking the title as a heading lets screen-reader users jump to it. `titleModifier` is
    // applied before the top padding, so callers' semantics attach to the title node.
    Text(
        text = title,
        style = MaterialTheme.typography.titleLarge,
        fontWeight = FontWeight.SemiBold,
        color = vpnColors().textPrimary,
        modifier = titleModifier.padding(top = VpnSpacing.xs).semantics { heading() },
    )
    // A null `text` renders nothing, including no extra top spacing, so the success content can
    // show the title alone.
    text?.let {
        Text(
            it,
            style = MaterialTheme.typography.bodyMedium,
            color = vpnColors().textSecondary,
            modifier = Modifier.padding(top = VpnSpacing.sm),
        )
    }
}

/**
 * Builds the form: a heading whose description depends on how the sheet was opened, the code
 * field, and the apply button. All three share one enablement rule derived from the current state
 * and the model.
 */
@Composable
private fun ClaimForm(
    input: TextFieldState,
    state: ReferralClaimUiState,
    model: ReferralClaimDialogModel,
    actions: ReferralClaimDialogActions,
) {
    val submitting = state == ReferralClaimUiState.Submitting
    // Apply requires that no claim is in flight, that the host is not holding apply, and that the
    // text has a non-whitespace character. For example, "   " leaves apply disabled.
    val applyEnabled = !submitting && !model.applyHeld && input.text.isNotBlank()
    val friendDays = model.friendBonusDays
    // `fromLink` is checked first, so `friendBonusDays` is ignored for manual entry. From a link,
    // known days such as 14 go through `referralDaysUpTo(14)` into the link text, and null days
    // select the plain link text.
    val description = when {
        !model.fromLink -> stringResource(Res.string.referral_claim_text)
        friendDays != null ->
            stringResource(Res.string.referral_claim_text_link, referralDaysUpTo(friendDays))
        else -> stringResource(Res.string.referral_claim_text_link_plain)
    }
    Column {
        SheetHeading(stringResource(Res.string.referral_claim_title), description)
        Spacer(modifier = Modifier.height(VpnSpacing.lg))
        // The error reaches the field only in the `Error` state. Keyboard Done uses the same
        // `applyEnabled` gate as the button, so the keyboard cannot submit blank text or submit
        // during a claim.
        CodeField(
            input = input,
            error = (state as? ReferralClaimUiState.Error)?.reason,
            enabled = !submitting,
            onDone = { if (applyEnabled) actions.onApply() },
        )
        // While submitting, the button stays enabled and shows its loading look; at other times it
        // follows `applyEnabled`.
        VpnButton(
            text = stringResource(Res.string.referral_claim_apply),
            onClick = actions.onApply,
            enabled = applyEnabled || submitting,
            loading = submitting,
            fullWidth = true,
            size = VpnButtonSize.Lg,
            modifier = Modifier.padding(top = VpnSpacing.xl),
        )
    }
}

/**
 * The claim field: a centered, single-line outlined tile using tabular figures. Formatting lives in
 * [ReferralCodeInputTransformation] and [ReferralCodeOutputTransformation].
 */
@Composable
private fun CodeField(
    input: TextFieldState,
    error: ReferralClaimError?,
    enabled: Boolean,
    onDone: () -> Unit,
) {
    // The focus request runs once, when the field enters composition. It runs only when the field
    // is empty, so a prefilled code does not open the keyboard.
    val focus = remember { FocusRequester() }
    LaunchedEffect(Unit) { if (input.text.isEmpty()) focus.requestFocusWithRetry() }
    // The message is resolved once here so the same text feeds both the error semantics and the
    // visible supporting text.
    val errorText = error?.let { stringResource(it.messageRes()) }
    val fieldLabel = stringResource(Res.string.referral_claim_field_label)
    // One fill color is used for every container state, so the tile looks the same when focused,
    // disabled or in error. Only the error border becomes visible.
    val fill = vpnColors().surfaceVariant
    OutlinedTextField(
        state = input,
        modifier = Modifier.fillMaxWidth()
            .tileRim(shape = VpnRadius.unifiedShape)
            .focusRequester(focus)
            .semantics {
                // The label is exposed as the content description because the field shows only a
                // placeholder, not a visible label.
                contentDescription = fieldLabel
                if (errorText != null) error(errorText)
            },
        enabled = enabled,
        textStyle = LocalTextStyle.current.copy(
            fontFeatureSettings = TABULAR_FIGURES,
            textAlign = TextAlign.Center,
        ),
        // The error message, announced politely when it appears.
        supportingText = errorText?.let {
            {
                // The polite live region lets a screen reader announce a new error without
                // interrupting current speech. The color matches the error border.
                Text(it, modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }, color = vpnColors().statusErrorInk)
            }
        },
        isError = error != null,
        inputTransformation = ReferralCodeInputTransformation,
        outputTransformation = ReferralCodeOutputTransformation,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Characters,
            autoCorrectEnabled = false,
            keyboardType = KeyboardType.Ascii,
            imeAction = ImeAction.Done,
        ),
        onKeyboardAction = { onDone() },
        lineLimits = TextFieldLineLimits.SingleLine,
        placeholder = { Text(CODE_PLACEHOLDER, style = LocalTextStyle.current.copy(textAlign = TextAlign.Center)) },
        shape = VpnRadius.unifiedShape,
        colors = OutlinedTextFieldDefaults.colors(
            focusedContainerColor = fill,
            unfocusedContainerColor = fill,
            disabledContainerColor = fill,
            errorContainerColor = fill,
            focusedBorderColor = Color.Transparent,
            unfocusedBorderColor = Color.Transparent,
            disabledBorderColor = Color.Transparent,
            errorBorderColor = vpnColors().statusErrorInk,
        ),
    )
}

/**
 * The success content: the bonus line only when a bonus is promised and expected (the generic sentence when the
 * maximum days are unknown); "Choose a plan" only when [canChoosePlan]; "Done" closes the sheet.
 */
@Composable
private fun ClaimSuccess(
    state: ReferralClaimUiState.Success,
    promisesBonus: Boolean,
    canChoosePlan: Boolean,
    actions: ReferralClaimDialogActions,
) {
    // The bonus line needs both the model's promise and the state's expectation. For example,
    // `promisesBonus` true, `bonusExpected` true and `maxBonusDays` 30 gives the text built from
    // `referralDaysUpTo(30)`. The same case with null days gives the plain sentence, and a false
    // flag gives no description.
    val bonusDays = state.maxBonusDays
    val description = if (promisesBonus && state.bonusExpected) {
        bonusDays?.let { stringResource(Res.string.referral_claim_success_text, referralDaysUpTo(it)) }
            ?: stringResource(Res.string.referral_claim_success_text_plain)
    } else {
        null
    }
    Column {
        // The title is a polite live region so the success is announced when this content fades
        // in.
        SheetHeading(
            stringResource(Res.string.referral_claim_success_title),
            description,
            titleModifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
        )
        if (canChoosePlan) {
            VpnButton(
                stringResource(Res.string.referral_claim_success_plans),
                actions.onChoosePlan,
                Modifier.padding(top = VpnSpacing.xl),
                size = VpnButtonSize.Lg,
                fullWidth = true,
            )
        }
        // With a plan button present, Done becomes the subdued secondary action placed closer
        // below it. Otherwise Done is the primary button with the larger gap.
        VpnButton(
            stringResource(Res.string.common_done),
            actions.onDismiss,
            Modifier.padding(top = if (canChoosePlan) VpnSpacing.sm else VpnSpacing.xl),
            size = VpnButtonSize.Lg,
            style = if (canChoosePlan) VpnButtonStyle.Subdued else VpnButtonStyle.Primary,
            fullWidth = true,
        )
    }
}

/** Maps a [ReferralClaimError] to its message resource. */
private fun ReferralClaimError.messageRes(): StringResource = when (this) {
    // The `when` has no `else`, so adding a `ReferralClaimError` entry fails compilation until it
    // gets a message. `PROGRAM_DISABLED` reuses the shared `referral_disabled` text instead of a
    // claim-specific one.
    ReferralClaimError.INCOMPLETE -> Res.string.referral_claim_error_incomplete
    ReferralClaimError.INVALID -> Res.string.referral_claim_error_invalid
    ReferralClaimError.NOT_FOUND -> Res.string.referral_claim_error_not_found
    ReferralClaimError.OWN_CODE -> Res.string.referral_claim_error_self
    ReferralClaimError.ALREADY_APPLIED -> Res.string.referral_claim_error_already
    ReferralClaimError.NOT_ELIGIBLE -> Res.string.referral_claim_error_not_eligible
    ReferralClaimError.PROGRAM_DISABLED -> Res.string.referral_disabled
    ReferralClaimError.UNAVAILABLE -> Res.string.referral_claim_error_unavailable
    ReferralClaimError.RATE_LIMITED -> Res.string.referral_claim_error_rate_limited
    ReferralClaimError.SIGN_IN_REQUIRED -> Res.string.referral_claim_error_sign_in
    ReferralClaimError.NOT_AVAILABLE -> Res.string.referral_claim_error_not_available
}

/**
 * Shown centered in the empty field as a hint of the code's shape.
 */
private const val CODE_PLACEHOLDER = "XXXX-XXXX"

/**
 * The OpenType "tnum" feature gives all digits the same width, so characters in the centered code
 * do not shift as digits change.
 */
private const val TABULAR_FIGURES = "tnum"
