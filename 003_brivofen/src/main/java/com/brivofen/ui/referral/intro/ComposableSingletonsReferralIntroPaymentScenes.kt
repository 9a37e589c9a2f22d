package com.brivofen.ui.referral.intro

import androidx.compose.runtime.Composable
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.referral_intro_mock_paid
import org.jetbrains.compose.resources.stringResource

/**
 * The Payment scenes' result pill label: the "mock payment" note.
 */
internal val referralIntroMockPaidLabel: @Composable () -> Unit = {
    IntroPillLabel(stringResource(Res.string.referral_intro_mock_paid), null)
}
