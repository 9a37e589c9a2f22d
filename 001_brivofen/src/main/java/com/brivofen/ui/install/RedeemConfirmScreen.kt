package com.brivofen.ui.install

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.brivofen.core.error.AppErrorView
import com.brivofen.data.install.InstallCodeRules
import com.brivofen.ui.designsystem.VpnContentWidth
import com.brivofen.ui.designsystem.VpnScreenPadding
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.designsystem.vpnColors
import com.brivofen.ui.designsystem.components.VpnButton
import com.brivofen.ui.designsystem.components.VpnButtonSize
import com.brivofen.ui.icons.ArrowLeft01
import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.QrCode01
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.back_desc
import com.brivofen.ui.resources.close_operation
import com.brivofen.ui.resources.device_sign_in_code_label
import com.brivofen.ui.resources.device_sign_in_cta
import com.brivofen.ui.resources.device_sign_in_help_account
import com.brivofen.ui.resources.device_sign_in_help_code
import com.brivofen.ui.resources.device_sign_in_help_plans
import com.brivofen.ui.resources.device_sign_in_help_title
import com.brivofen.ui.resources.device_sign_in_invalid_code
import com.brivofen.ui.resources.device_sign_in_qr_ready
import com.brivofen.ui.resources.device_sign_in_scan_qr
import com.brivofen.ui.resources.device_sign_in_session_notice
import com.brivofen.ui.resources.device_sign_in_subtitle
import com.brivofen.ui.resources.device_sign_in_title
import com.brivofen.ui.resources.device_sign_in_where_to_find
import com.brivofen.ui.resources.paste_operation

import org.jetbrains.compose.resources.stringResource

/**
 * Shows the device sign-in screen: it seeds the view model from rawCode, then shows either a
 * six-box digit field or a "code ready" card, and sends the code through one submit lambda. Both
 * the keyboard Done action and the main button use that lambda. Local flags control the help
 * dialog, the invalid-code message and which of the two input modes is shown, while the view
 * model's state supplies rawCode, isWorking and error.
 */
@Composable
fun RedeemConfirmScreen(
    rawCode: String,
    onSuccess: () -> Unit,
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
    viewModel: RedeemViewModel = rememberRedeemViewModel(),
    onScan: (() -> Unit)? = null,
) {
    // Collection is lifecycle-aware, so state updates stop while the screen is not at least
    // started; rawCode, isWorking and error are the only fields read here.
    val state by viewModel.state.collectAsStateWithLifecycle()
    val clipboard = LocalClipboardManager.current
    var showHelp by remember { mutableStateOf(false) }
    var showInvalidCode by remember { mutableStateOf(false) }
    // A non-blank code that is not a plain numeric code came from a QR scan or paste.
    var hasScannedCode by remember(rawCode) {
        // The value is computed on the first composition, before the LaunchedEffect below runs, so
        // the first frame already shows the right mode; keying on rawCode recomputes it when a new
        // code arrives.
        mutableStateOf(rawCode.isNotBlank() && InstallCodeRules.normalizeNumeric(rawCode) == null)
    }
    // Runs once per rawCode. normalizeNumeric is tried first, then validate, and a double null
    // becomes the empty string. hasScannedCode is then recomputed from the validated code rather
    // than the raw one. So a non-blank rawCode that both rules reject ends with hasScannedCode
    // false, the digit field shown with the error, and setCode("").
    LaunchedEffect(rawCode) {
        val validCode = InstallCodeRules.normalizeNumeric(rawCode)
            ?: InstallCodeRules.validate(rawCode)
            .orEmpty()
        hasScannedCode = validCode.isNotBlank() && InstallCodeRules.normalizeNumeric(validCode) == null
        showInvalidCode = rawCode.isNotBlank() && validCode.isBlank()
        // setCode runs even when validCode is empty, so the view model is handed this rawCode's
        // result in every case.
        viewModel.setCode(validCode)
    }
    // State is a key, so the lambda is rebuilt on each state emission and always reads the current
    // rawCode and hasScannedCode. Scanned codes skip the numeric check. A typed code must pass
    // normalizeNumeric, which is the only gate on the keyboard Done path, because the
    // six-character check lives on the button alone.
    val submit = remember(hasScannedCode, state, viewModel, onSuccess) {
        {
            if (hasScannedCode || InstallCodeRules.normalizeNumeric(state.rawCode) != null) {
                showInvalidCode = false
                // The local error flag is cleared before redeeming, and onSuccess is handed to the
                // view model, which decides when to call it.
                viewModel.redeem(onSuccess)
            } else {
                showInvalidCode = true
            }
        }
    }

    // The dialog is drawn outside the layout Box. Tapping outside it and pressing its Close button
    // both reset the same flag.
    if (showHelp) {
        DeviceSignInHelp(onDismiss = { showHelp = false })
    }

    // Safe-drawing insets keep content clear of system bars and cutouts, and TopCenter centres the
    // capped-width column horizontally on wide screens.
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(vpnColors().background)
            .windowInsetsPadding(WindowInsets.safeDrawing),
        contentAlignment = Alignment.TopCenter,
    ) {
        // widthIn caps the column on large screens while fillMaxWidth fills up to that cap.
        // Vertical scrolling keeps the lower controls reachable on short screens or when the
        // keyboard is open.
        Column(
            modifier = Modifier
                .widthIn(max = VpnContentWidth.max)
                .fillMaxWidth()
                .verticalScroll(rememberScrollState())
                .padding(
                    horizontal = VpnScreenPadding.horizontal(),
                    vertical = VpnSpacing.lg,
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            IconButton(
                onClick = onBack,
                modifier = Modifier
                    .background(vpnColors().surface, CircleShape)
                    .size(48.dp),
            ) {
                Icon(
                    imageVector = HugeIcons.ArrowLeft01,
                    contentDescription = stringResource(Res.string.back_desc),
                    tint = vpnColors().textPrimary,
                )
            }

            Spacer(Modifier.height(VpnSpacing.xxxl))

            Text(
                text = stringResource(Res.string.device_sign_in_title),
                color = vpnColors().textPrimary,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineLarge,
            )
            Spacer(Modifier.height(VpnSpacing.md))
            Text(
                text = stringResource(Res.string.device_sign_in_subtitle),
                color = vpnColors().textSecondary,
                style = MaterialTheme.typography.bodyLarge,
            )
            TextButton(onClick = { showHelp = true }) {
                Text(
                    text = stringResource(Res.string.device_sign_in_where_to_find),
                    color = vpnColors().accentInk,
                    fontWeight = FontWeight.Medium,
                )
            }
            Spacer(Modifier.height(VpnSpacing.xxl))

            // A numeric paste sets hasScannedCode back to false, which brings the digit field
            // back; so does a new rawCode that normalizes as numeric.
            if (hasScannedCode) {
                ScannedCodeReady()
            } else {
                DeviceSignInCodeField(
                    code = state.rawCode,
                    onCodeChange = remember(viewModel) {
                        { newValue: String ->
                            val digits = newValue.filterNot { it.isWhitespace() }
                            // Input longer than six characters or with anything outside ASCII 0–9
                            // is rejected. setCode is skipped, so the field keeps its previous
                            // value and only the error appears. For example, "1234567" has length
                            // 7, fails, and the state stays "123456".
                            val validInput = digits.length <= 6 && digits.all { it in '0'..'9' }
                            showInvalidCode = !validInput
                            if (validInput) viewModel.setCode(digits)
                        }
                    },
                    enabled = !state.isWorking,
                    isError = showInvalidCode || state.error != null,
                    onSubmit = submit,
                )
            }

            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = VpnSpacing.sm),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                TextButton(
                    onClick = remember(clipboard, hasScannedCode, viewModel) {
                        {
                            // A missing clipboard text becomes an empty string, and the text is
                            // trimmed before validate sees it. A null result only shows the error
                            // and leaves the current code and mode untouched.
                            val pasted = InstallCodeRules.validate(clipboard.getText()?.text.orEmpty().trim())
                            showInvalidCode = pasted == null
                            if (pasted != null) {
                                // A pasted code that validate accepts but normalizeNumeric rejects
                                // switches to the ready card; a numeric one switches back to the
                                // digit field.
                                hasScannedCode = InstallCodeRules.normalizeNumeric(pasted) == null
                                viewModel.setCode(pasted)
                            }
                        }
                    },
                    enabled = !state.isWorking,
                ) {
                    Text(
                        text = stringResource(Res.string.paste_operation),
                        color = vpnColors().accentInk,
                        fontWeight = FontWeight.Medium,
                    )
                }
                // The scan button appears only when the caller supplies onScan, and like paste it
                // is disabled while a redeem is in progress.
                if (onScan != null) {
                    TextButton(
                        onClick = onScan,
                        enabled = !state.isWorking,
                    ) {
                        Text(
                            text = stringResource(Res.string.device_sign_in_scan_qr),
                            color = vpnColors().accentInk,
                            fontWeight = FontWeight.Medium,
                        )
                    }
                }
            }

            // This local format message and the view model's error view below can both appear at
            // the same time.
            if (showInvalidCode) {
                Text(
                    text = stringResource(Res.string.device_sign_in_invalid_code),
                    modifier = Modifier.padding(top = VpnSpacing.sm),
                    color = vpnColors().statusErrorInk,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }

            state.error?.let { error ->
                AppErrorView(
                    error = error,
                    modifier = Modifier.padding(top = VpnSpacing.md),
                )
            }

            Spacer(Modifier.height(VpnSpacing.xxl))
            Text(
                text = stringResource(Res.string.device_sign_in_session_notice),
                color = vpnColors().textSecondary,
                style = MaterialTheme.typography.bodyMedium,
            )
            Spacer(Modifier.height(VpnSpacing.xxl))

            // The button needs no work in progress and either a scanned code or exactly six
            // characters. Since the field only accepts up to six ASCII digits, length 6 means a
            // full typed code.
            VpnButton(
                text = stringResource(Res.string.device_sign_in_cta),
                onClick = submit,
                enabled = !state.isWorking && (hasScannedCode || state.rawCode.length == 6),
                loading = state.isWorking,
                size = VpnButtonSize.Lg,
                fullWidth = true,
            )
        }
    }
}

/**
 * Wraps a BasicTextField whose decoration draws six square boxes and places the real text field,
 * invisible, on top of them. Focus is tracked locally so the box for the next digit can be
 * highlighted. Accessibility sees one labelled field instead of six separate boxes.
 */
@Composable
private fun DeviceSignInCodeField(
    code: String,
    onCodeChange: (String) -> Unit,
    enabled: Boolean,
    isError: Boolean,
    onSubmit: () -> Unit,
) {
    var isFocused by remember { mutableStateOf(false) }
    val colors = vpnColors()
    val codeDescription = stringResource(Res.string.device_sign_in_code_label)
    BasicTextField(
        value = code,
        onValueChange = onCodeChange,
        modifier = Modifier
            .fillMaxWidth()
            .onFocusChanged { isFocused = it.isFocused }
            .semantics {
                // The label set here is what screen readers announce, because the box row below
                // clears its own semantics so its digits are not read twice.
                contentDescription = codeDescription
            },
        enabled = enabled,
        textStyle = MaterialTheme.typography.headlineMedium.copy(color = colors.textPrimary),
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Number,
            imeAction = ImeAction.Done,
        ),
        keyboardActions = KeyboardActions(
            onDone = {
                if (enabled) onSubmit()
            },
        ),
        singleLine = true,
        cursorBrush = SolidColor(colors.accentInk),
        decorationBox = { innerTextField ->
            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopStart,
            ) {
                Row(
                    modifier = Modifier.clearAndSetSemantics { },
                    horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Exactly six boxes are drawn, whatever the code's length; the field's input
                    // filter above keeps the code at six or fewer.
                    repeat(6) { index ->
                        val isCurrent = isFocused && index == code.length.coerceAtMost(5)
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .aspectRatio(1f)
                                .heightIn(min = 48.dp)
                                .background(colors.surface, RoundedCornerShape(18.dp))
                                .border(
                                    width = 1.dp,
                                    color = when {
                                        // The error colour takes precedence over the focus
                                        // highlight. Otherwise the border uses the surface colour,
                                        // so it blends into the fill and is not visible.
                                        isError -> colors.statusErrorInk
                                        isCurrent -> colors.accentInk
                                        else -> colors.surface
                                    },
                                    shape = RoundedCornerShape(18.dp),
                                ),
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = code.getOrNull(index)?.toString().orEmpty(),
                                color = colors.textPrimary,
                                fontWeight = FontWeight.Medium,
                                style = MaterialTheme.typography.headlineMedium,
                            )
                        }
                    }
                }
                // The real text field stays invisible over the digit boxes and only takes input.
                Box(
                    modifier = Modifier
                        .matchParentSize()
                        .alpha(0f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // BasicTextField's decorationBox must call innerTextField for input to work.
                    // matchParentSize makes the invisible field cover all six boxes, so a tap
                    // anywhere on them focuses it.
                    innerTextField()
                }
            }
        },
    )
}

/**
 * Shown instead of the digit field when the code is not a plain numeric one; it has no input and
 * only shows the ready message.
 */
@Composable
private fun ScannedCodeReady() {
    val colors = vpnColors()
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(colors.surface, RoundedCornerShape(18.dp))
            .padding(VpnSpacing.xxl),
        horizontalArrangement = Arrangement.spacedBy(VpnSpacing.md),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon has a null description because the text next to it already carries the message
        // for screen readers.
        Icon(
            imageVector = HugeIcons.QrCode01,
            contentDescription = null,
            tint = colors.accentInk,
        )
        Text(
            text = stringResource(Res.string.device_sign_in_qr_ready),
            color = colors.textPrimary,
            style = MaterialTheme.typography.bodyLarge,
        )
    }
}

/**
 * A read-only help dialog with three paragraphs, where the single Close button and a tap outside
 * both call onDismiss.
 */
@Composable
private fun DeviceSignInHelp(onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = {
            Text(stringResource(Res.string.device_sign_in_help_title))
        },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(VpnSpacing.md)) {
                Text(stringResource(Res.string.device_sign_in_help_account))
                Text(stringResource(Res.string.device_sign_in_help_plans))
                Text(stringResource(Res.string.device_sign_in_help_code))
            }
        },
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text(stringResource(Res.string.close_operation))
            }
        },
    )
}
