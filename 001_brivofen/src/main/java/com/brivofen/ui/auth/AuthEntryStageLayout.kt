package com.brivofen.ui.auth

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.unit.dp
import com.brivofen.data.auth.AccountNumber
import com.brivofen.ui.designsystem.pressScale
import com.brivofen.ui.designsystem.VpnRadius
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.account_auth_create_prompt
import com.brivofen.ui.resources.account_auth_slide_1_chink
import com.brivofen.ui.resources.account_auth_slide_2_independent
import com.brivofen.ui.resources.account_auth_slide_3_zerotrace
import com.brivofen.ui.resources.account_auth_slide_4_nologs
import com.brivofen.ui.resources.account_auth_slide_body_1
import com.brivofen.ui.resources.account_auth_slide_body_2
import com.brivofen.ui.resources.account_auth_slide_body_3
import com.brivofen.ui.resources.account_auth_slide_body_4
import com.brivofen.ui.resources.auth_slide_chink
import com.brivofen.ui.resources.auth_slide_independent
import com.brivofen.ui.resources.auth_slide_nologs
import com.brivofen.ui.resources.auth_slide_zerotrace
import org.jetbrains.compose.resources.stringResource

@Suppress("ParameterNaming")
@Composable
fun WebAuthPromptScreen(
    webAuthInProgress: Boolean,
    deviceAuthSupported: Boolean,
    lastUsedAccount: String?,
    entryError: String?,
    onWebSignIn: () -> Unit,
    onDeviceSignIn: (() -> Unit)?,
    onForgetAccount: () -> Unit,
    onCancelWebAuth: () -> Unit,
    accountNumberPrefill: String?,
    modifier: Modifier = Modifier,
    onAccountNumber: ((String) -> Unit)? = null,
    onCreateAccount: (() -> Unit)? = null,
    onLoginWithLastUsed: (() -> Unit)? = null,
) {
    // Track web auth state ourselves for the auth page buttons.
    var isWebLoading by remember { mutableStateOf(false) }

    // Either flag is enough to leave the entry card: the caller's webAuthInProgress or the local
    // isWebLoading.
    val authPromptEntry = !webAuthInProgress && !isWebLoading
    // While a sign-in is in flight the entry card swaps for a waiting screen, which still offers
    // the device sign-in fallback.
    if (!authPromptEntry) {
        AuthInProgressStage(
            onOpenDeviceAuth = onDeviceSignIn,
            onCancel = onCancelWebAuth,
            modifier = modifier,
        )
    } else {
        BoxWithConstraints(
            modifier =
                modifier
                    .fillMaxSize()
                    .imePadding()
                    .padding(WindowInsets.statusBars.asPaddingValues())
                    .padding(WindowInsets.navigationBars.asPaddingValues())
                    .padding(
                        horizontal = VpnSpacing.md,
                    ),
            contentAlignment = Alignment.Center,
        ) {
        }
    }
}

/**
 * Dialog flags, focus and slide pause arrive as MutableState, so the caller owns them and they
 * outlive this stage. entryBusy gates every action: login, history chip, create, web and device
 * sign-in.
 */
@Composable
internal fun AuthEntryStage(
    pagerState: PagerState,
    slidesPausedByUser: MutableState<Boolean>,
    input: String,
    onInputChange: (String) -> Unit,
    showInvalidFormat: Boolean,
    entryBusy: Boolean,
    onLogin: () -> Unit,
    lastUsedAccount: String?,
    onLoginFromHistory: () -> Unit,
    showForgetDialog: MutableState<Boolean>,
    isWebLoading: Boolean,
    onWebSignIn: () -> Unit,
    onDeviceSignIn: (() -> Unit)?,
    fieldFocused: MutableState<Boolean>,
    isLoggingIn: Boolean,
    showReplaceDialog: MutableState<Boolean>,
    onCreate: () -> Unit,
    isCreating: Boolean,
) {
    // maxHeight is this box's own constraint. For 800.dp, 800 - 440 leaves 360.dp, clamped down to
    // 280.dp. For 560.dp, it leaves 120.dp, raised to 150.dp. For 640.dp, the 200.dp is kept as
    // is.
    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        // The column is at least as tall as the window, so short content is centred, and it
        // scrolls when the content doesn't fit, so every control stays reachable.
        val slidePaneHeight =
            // The slides pane takes the height the actions leave free, clamped to a floor and a ceiling.
            (maxHeight - AuthActionsReservedHeight)
                .coerceIn(SlidePaneHeightMin, SlidePaneHeightMax)
        // heightIn comes after verticalScroll, so the minimum applies to the scrolled content,
        // where the max height is unbounded. If it came first, it would size the scroll viewport
        // instead and short content would no longer be centred.
        Column(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .heightIn(min = maxHeight),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A gallery of feature slides; the page index wraps around [AuthSlides].
            HorizontalPager(
                state = pagerState,
                modifier = Modifier.fillMaxWidth().height(slidePaneHeight),
            ) { page ->
                val slide = AuthSlides[page % AuthSlides.size]
                // With four slides, page 5 shows the second slide. PageDots uses the same modulo,
                // so the highlighted dot always matches the slide shown.
                AuthSlideContent(slide = slide)
            }

            // Page indicator, together with the user's pause state for the slides.
            PageDots(
                currentPage = { pagerState.currentPage % AuthSlides.size },
                paused = slidesPausedByUser.value,
                onPausedChange = { paused -> slidesPausedByUser.value = paused },
            )

            Spacer(modifier = Modifier.height(VpnSpacing.md))

            // Keyboard Done goes through the same entryBusy guard as the login button, so it can't
            // start a second login while one is running.
            AccountNumberField(
                value = input,
                onValueChange = onInputChange,
                showInvalidFormat = showInvalidFormat,
                onImeDone = { if (!entryBusy) onLogin() },
                onFocusChanged = { focused -> fieldFocused.value = focused },
            )

            // A "last signed in" chip right under the field: tap it to log in as the last account
            // again. Only shown when there IS a remembered account (lastUsedAccount != null).
            // Its trailing button opens the Forget-account confirm dialog.
            if (lastUsedAccount != null) {
                Spacer(modifier = Modifier.height(VpnSpacing.xs))
                // Keyed on the account, so the grouping is recomputed only when the remembered
                // account changes.
                val grouped = remember(lastUsedAccount) { AccountNumber.group(lastUsedAccount) }
                LastUsedAccountChip(
                    groupedNumber = grouped,
                    enabled = !entryBusy,
                    onClick = onLoginFromHistory,
                    onForget = { showForgetDialog.value = true },
                )
            }

            Spacer(modifier = Modifier.height(VpnSpacing.md))

            // The primary action: a rounded accent-filled button with an accent-tinted glow shadow.
            // A busy entry makes the click a no-op instead of disabling the button.
            val loginSource = remember { MutableInteractionSource() }
            // The shadow and the button use one shape, so the glow follows the rounded outline
            // instead of a rectangle.
            val accentShape = VpnRadius.unifiedShape
            // loginSource is shared with pressScale, so the scale follows this button's own
            // presses rather than a separate interaction stream.
            Button(
                onClick = { if (!entryBusy) onLogin() },
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .height(AuthButtonHeight)
                        .pressScale(scale = 0.96f, interactionSource = loginSource)
                        .shadow(
                            elevation = AuthGlowElevation,
                            shape = accentShape,
                            ambientColor = AuthAccent,
                            spotColor = AuthAccent,
                        ),
                shape = accentShape,
                colors =
                    ButtonDefaults.buttonColors(
                        containerColor = AuthAccent,
                        contentColor = AuthOnAccent,
                    ),
                interactionSource = loginSource,
            ) {
                // The spinner follows isLoggingIn alone, while clicks follow entryBusy, so the
                // label can stay idle while the button ignores taps.
                SignInButtonLabel(isLoggingIn = isLoggingIn)
            }

            Spacer(modifier = Modifier.height(VpnSpacing.sm))

            // Create-account prompt: a plain sentence followed by a brand-accent text button.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    text = stringResource(Res.string.account_auth_create_prompt),
                    color = AuthMessage,
                    style = MaterialTheme.typography.bodyMedium,
                )
                TextButton(
                    onClick = {
                        // With a remembered account the replacement is confirmed first; otherwise
                        // creation starts right away.
                        if (!entryBusy) {
                            if (lastUsedAccount != null) showReplaceDialog.value = true else onCreate()
                        }
                    },
                    enabled = !entryBusy,
                    colors =
                        ButtonDefaults.textButtonColors(
                            // Brand ink for the Create CTA so it stands apart from the neutral links.
                            contentColor = AuthAccentInk,
                            disabledContentColor = AuthAccentInk.copy(alpha = DISABLED_CONTENT_ALPHA),
                        ),
                ) {
                    // Shows progress only for account creation, not for other busy states.
                    CreateAccountButtonLabel(isCreating = isCreating)
                }
            }

            Spacer(modifier = Modifier.height(VpnSpacing.sm))

            // "Or"-divider, then the alternative sign-in entry points.
            OrDivider()
            Spacer(modifier = Modifier.height(VpnSpacing.xs))
            // isLoading reflects the local isWebLoading flag, which is separate from the
            // caller's webAuthInProgress.
            WebSignInEntry(
                isLoading = isWebLoading,
                enabled = !entryBusy,
                onSignIn = onWebSignIn,
            )
            // A null onDeviceSignIn hides both the entry and its spacer, and no gap is left
            // behind.
            if (onDeviceSignIn != null) {
                Spacer(modifier = Modifier.height(VpnSpacing.sm))
                DeviceSignInEntry(
                    enabled = !entryBusy,
                    onSignIn = onDeviceSignIn,
                )
            }

            Spacer(modifier = Modifier.height(VpnSpacing.sm))

            // Legal links.
            LegalFooter()

            // Slack below the last control.
            Spacer(modifier = Modifier.height(AuthActionsBottomInset))
        }
    }
}

// Bottom padding beneath the legal footer: slightly under one button height.
private val AuthActionsBottomInset = 44.dp

// Height left for the actions below the slides pane.
private val AuthActionsReservedHeight = 440.dp
/**
 * coerceIn needs this floor to be no greater than SlidePaneHeightMax, or it throws.
 */
private val SlidePaneHeightMin = 150.dp
private val SlidePaneHeightMax = 280.dp

// The primary button's glow: a Material elevation shadow tinted with the auth accent.
private val AuthGlowElevation = 56.dp

/**
 * This list must stay non-empty: the pager and PageDots take the page modulo its size, which
 * throws on zero.
 */
internal val AuthSlides: List<AuthSlide> =
    listOf(
        AuthSlide(
            illustration = Res.drawable.auth_slide_chink,
            title = Res.string.account_auth_slide_1_chink,
            message = Res.string.account_auth_slide_body_1,
        ),
        AuthSlide(
            illustration = Res.drawable.auth_slide_independent,
            title = Res.string.account_auth_slide_2_independent,
            message = Res.string.account_auth_slide_body_2,
        ),
        AuthSlide(
            illustration = Res.drawable.auth_slide_zerotrace,
            title = Res.string.account_auth_slide_3_zerotrace,
            message = Res.string.account_auth_slide_body_3,
        ),
        AuthSlide(
            illustration = Res.drawable.auth_slide_nologs,
            title = Res.string.account_auth_slide_4_nologs,
            message = Res.string.account_auth_slide_body_4,
        ),
    )
