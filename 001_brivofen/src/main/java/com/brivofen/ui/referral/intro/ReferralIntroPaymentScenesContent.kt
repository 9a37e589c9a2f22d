/*
 * Renders one pill label holding the localized mock-paid string.
 */
package com.brivofen.ui.referral.intro

import androidx.compose.runtime.Composable

import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.referral_intro_mock_paid

import org.jetbrains.compose.resources.stringResource

@Composable
internal fun ReferralIntroPaymentScenesContent() {
    // The text is looked up through Compose resources, so it follows the current locale.
    IntroPillLabel(stringResource(Res.string.referral_intro_mock_paid))
}
