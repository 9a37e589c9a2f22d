package com.brivofen.ui.referral

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialogDefaults
import androidx.compose.material3.BasicAlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ProvideTextStyle
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brivofen.ui.designsystem.VpnSpacing
import com.brivofen.ui.install.QrCodeBox
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.referral_done
import com.brivofen.ui.resources.referral_qr_cd
import com.brivofen.ui.resources.referral_qr_hint
import com.brivofen.ui.resources.referral_qr_title
import com.brivofen.ui.resources.referral_rule_1
import com.brivofen.ui.resources.referral_rule_2
import com.brivofen.ui.resources.referral_rule_3
import com.brivofen.ui.resources.referral_rule_3_plain
import com.brivofen.ui.resources.referral_rule_4
import com.brivofen.ui.resources.referral_rule_5
import com.brivofen.ui.resources.referral_rules_title
import org.jetbrains.compose.resources.pluralStringResource
import org.jetbrains.compose.resources.stringResource

private val DIALOG_PADDING = 24.dp
private val HERO_GAP = 16.dp
private val TITLE_GAP = 16.dp
private val TEXT_GAP = 24.dp
private val QR_SIZE = 220.dp
private val QR_QUIET_ZONE = 16.dp

/**
 * A fixed width puts every rule's text at the same start edge, whatever the bullet glyph's width.
 */
private val BULLET_COLUMN = 16.dp
private const val BULLET = "•"

// Tabular digits and wider tracking keep the referral code's characters easy to tell apart.
private const val TABULAR_FIGURES = "tnum"

/**
 * Letter spacing in sp scales with the user's font size, like the text itself.
 */
private val CODE_LETTER_SPACING = 2.sp

/**
 * The surface every dialog here sits on. Its shape/colour/elevation are read from [AlertDialogDefaults]
 * rather than invented, so these dialogs match the system alert dialogs.
 */
@Composable
fun ReferralDialogSurface(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = AlertDialogDefaults.shape,
        color = AlertDialogDefaults.containerColor,
        tonalElevation = AlertDialogDefaults.TonalElevation,
        content = content,
    )
}

/**
 * Padding, the title, an optional body, and the buttons laid out at the end — the shape every dialog
 * here shares.
 *
 * [hero] is centered above the title, and the title's text is then centered too; without a hero the
 * title is start-aligned. [titleModifier] is applied to the title [Text], which is marked as a heading.
 */
@Composable
fun ReferralDialogLayout(
    title: String,
    buttons: @Composable () -> Unit,
    hero: (@Composable () -> Unit)? = null,
    titleModifier: Modifier = Modifier,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    // This padding wraps every part, buttons included.
    Column(modifier = Modifier.padding(DIALOG_PADDING)) {
        if (hero != null) {
            Box(
                modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = HERO_GAP),
            ) {
                hero()
            }
        }

        // fillMaxWidth gives the title the full row, so TextAlign.Center has room to centre it
        // under the hero; without it the text would only be as wide as itself and sit at the
        // start.
        Text(
            text = title,
            modifier = titleModifier
                .fillMaxWidth()
                .padding(bottom = TITLE_GAP)
                .semantics { heading() },
            color = AlertDialogDefaults.titleContentColor,
            style = MaterialTheme.typography.headlineSmall,
            textAlign = if (hero != null) TextAlign.Center else TextAlign.Start,
        )

        if (content != null) {
            // Only the body gets the dialog's text colour and bodyMedium style; the title sits
            // outside this provider and sets its own colour and style.
            CompositionLocalProvider(
                LocalContentColor provides AlertDialogDefaults.textContentColor,
            ) {
                ProvideTextStyle(MaterialTheme.typography.bodyMedium) {
                    // `weight` gives the body only the height left over, so the buttons stay on
                    // screen, and `verticalScroll` lets a longer body scroll within it.
                    // `fill = false` lets a short body keep its own height.
                    Column(
                        modifier = Modifier
                            .weight(1f, fill = false)
                            .verticalScroll(rememberScrollState())
                            .padding(bottom = TEXT_GAP),
                    ) {
                        content()
                    }
                }
            }
        }

        // `verticalArrangement` spaces the rows once the buttons wrap onto more than one.
        FlowRow(
            modifier = Modifier.align(Alignment.End),
            horizontalArrangement = Arrangement.spacedBy(VpnSpacing.sm, Alignment.End),
            verticalArrangement = Arrangement.spacedBy(VpnSpacing.md),
        ) {
            buttons()
        }
    }
}

/**
 * BasicAlertDialog is marked experimental in Material 3, so the opt-in is required.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReferralQrDialog(
    link: String?,
    code: String,
    onDismiss: () -> Unit,
) {
    // The dialog window supplies no surface or buttons of its own; the content draws them, and
    // onDismiss serves both an outside dismissal and the Done button.
    BasicAlertDialog(onDismissRequest = onDismiss) {
        ReferralQrDialogContent(link = link, code = code, onDismiss = onDismiss)
    }
}

@Composable
fun ReferralQrDialogContent(
    link: String?,
    code: String,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Computed once in composition and captured by the semantics block below; the visible text
    // still shows the code as given.
    val spoken = referralCodeSpoken(code)
    ReferralDialogSurface(modifier = modifier) {
        ReferralDialogLayout(
            title = stringResource(Res.string.referral_qr_title),
            buttons = {
                TextButton(onClick = onDismiss) { Text(stringResource(Res.string.referral_done)) }
            },
            hero = {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    QrCodeBox(
                        payload = link,
                        contentDescription = stringResource(Res.string.referral_qr_cd),
                        modifier = Modifier.size(QR_SIZE),
                        quietZone = QR_QUIET_ZONE,
                    )

                    // The code is printed below the QR; accessibility reads its spoken form.
                    Text(
                        text = code,
                        modifier = Modifier
                            .padding(top = VpnSpacing.md)
                            .semantics { contentDescription = spoken },
                        color = MaterialTheme.colorScheme.onSurface,
                        style = MaterialTheme.typography.titleLarge.copy(
                            fontFeatureSettings = TABULAR_FIGURES,
                            letterSpacing = CODE_LETTER_SPACING,
                        ),
                        fontWeight = FontWeight.SemiBold,
                    )
                }
            },
            content = {
                Text(stringResource(Res.string.referral_qr_hint))
            },
        )
    }
}

/** The referral rules. A [yearCap] of zero or less uses the plain wording of the third rule. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ReferralRulesDialog(
    yearCap: Int,
    onDismiss: () -> Unit,
) {
    BasicAlertDialog(onDismissRequest = onDismiss) {
        ReferralRulesDialogContent(yearCap = yearCap, onDismiss = onDismiss)
    }
}

@Composable
fun ReferralRulesDialogContent(
    yearCap: Int,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Strings are resolved here, in composition, and their list order is the order the rules show
    // in; the first line gets no top gap, the rest VpnSpacing.sm.
    val ruleTexts = listOf(
        stringResource(Res.string.referral_rule_1),
        stringResource(Res.string.referral_rule_2),
        if (yearCap > 0) {
            // The first yearCap picks the plural form and the second fills the number into the
            // text, so a cap of 3 selects the form for 3 and prints 3.
            pluralStringResource(Res.plurals.referral_rule_3, yearCap, yearCap)
        } else {
            stringResource(Res.string.referral_rule_3_plain)
        },
        stringResource(Res.string.referral_rule_4),
        stringResource(Res.string.referral_rule_5),
    )
    ReferralDialogSurface(modifier = modifier) {
        ReferralDialogLayout(
            title = stringResource(Res.string.referral_rules_title),
            buttons = {
                TextButton(onClick = onDismiss) { Text(stringResource(Res.string.referral_done)) }
            },
            content = {
                ruleTexts.forEachIndexed { index, text ->
                    RuleLine(
                        text = text,
                        modifier = Modifier.padding(top = if (index > 0) VpnSpacing.sm else 0.dp),
                    )
                }
            },
        )
    }
}

/**
 * A bulleted line of text. The bullet sits in a fixed-width column and is hidden from accessibility,
 * so only the rule's text is read.
 */
@Composable
private fun RuleLine(
    text: String,
    modifier: Modifier,
) {
    // Top alignment keeps the bullet level with the first line when the rule wraps, and weight(1f)
    // gives the text the remaining width so wrapped lines stay indented past the bullet column.
    Row(modifier = modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        // clearAndSetSemantics with an empty block drops the bullet from the accessibility tree.
        Text(BULLET, modifier = Modifier.width(BULLET_COLUMN).clearAndSetSemantics {})
        Text(text, modifier = Modifier.weight(1f))
    }
}
