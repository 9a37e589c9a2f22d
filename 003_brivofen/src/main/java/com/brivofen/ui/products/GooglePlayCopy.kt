/*
 * Supplies the Google Play wording for subscription status, manage actions and paywall terms. It
 * does this by binding each StoreCopy slot to a fixed resource key. The object holds no state.
 * Callers pick a slot for each case and resolve it through the resources system. Switching to
 * another store's copy means swapping the StoreCopy implementation, not changing call sites.
 */
package com.brivofen.ui.products

import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.play_paywall_terms_intro_monthly
import com.brivofen.ui.resources.play_paywall_terms_intro_yearly
import com.brivofen.ui.resources.play_paywall_terms_monthly
import com.brivofen.ui.resources.play_paywall_terms_semiannual
import com.brivofen.ui.resources.play_paywall_terms_yearly
import com.brivofen.ui.resources.play_paywall_trial_note
import com.brivofen.ui.resources.play_paywall_trial_note_free_trial
import com.brivofen.ui.resources.play_paywall_terms_trial_monthly
import com.brivofen.ui.resources.play_paywall_terms_trial_yearly
import com.brivofen.ui.resources.play_sub_active_until
import com.brivofen.ui.resources.play_sub_banner_neutral
import com.brivofen.ui.resources.play_sub_canceled
import com.brivofen.ui.resources.play_sub_canceled_plain
import com.brivofen.ui.resources.play_sub_cta_note
import com.brivofen.ui.resources.play_sub_extend_note
import com.brivofen.ui.resources.play_sub_grace
import com.brivofen.ui.resources.play_sub_manage_cta
import com.brivofen.ui.resources.play_sub_manage_on_phone
import com.brivofen.ui.resources.play_sub_managed_elsewhere
import com.brivofen.ui.resources.play_sub_neutral
import com.brivofen.ui.resources.play_sub_on_hold
import com.brivofen.ui.resources.play_sub_renews_on

/** Google Play store copy. */
internal object GooglePlayCopy : StoreCopy {
    override val renewsOn = Res.string.play_sub_renews_on
    override val activeUntil = Res.string.play_sub_active_until
    override val grace = Res.string.play_sub_grace
    override val canceled = Res.string.play_sub_canceled
    override val canceledPlain = Res.string.play_sub_canceled_plain
    /**
     * The generic paymentSuspended slot uses the on-hold string, so a suspended subscription reads
     * with Play's on-hold wording.
     */
    override val paymentSuspended = Res.string.play_sub_on_hold
    override val neutral = Res.string.play_sub_neutral
    override val manageCta = Res.string.play_sub_manage_cta
    override val managedElsewhere = Res.string.play_sub_managed_elsewhere
    /**
     * The other-device slot is backed by phone-specific wording.
     */
    override val manageOnOtherDevice = Res.string.play_sub_manage_on_phone
    override val bannerNeutral = Res.string.play_sub_banner_neutral
    override val ctaNote = Res.string.play_sub_cta_note
    override val extendNote = Res.string.play_sub_extend_note
    override val trialNote = Res.string.play_paywall_trial_note
    override val termsMonthly = Res.string.play_paywall_terms_monthly
    override val termsSemiannual = Res.string.play_paywall_terms_semiannual
    override val termsYearly = Res.string.play_paywall_terms_yearly
    /**
     * Intro terms exist only for monthly and yearly. Unlike the three regular terms, there is no
     * semiannual intro or trial entry.
     */
    override val introTermsMonthly = Res.string.play_paywall_terms_intro_monthly
    override val introTermsYearly = Res.string.play_paywall_terms_intro_yearly
    /**
     * Trial terms come from Res.plurals rather than Res.string, so callers must resolve them with
     * a count instead of a plain string lookup.
     */
    override val trialTermsMonthly = Res.plurals.play_paywall_terms_trial_monthly
    override val trialTermsYearly = Res.plurals.play_paywall_terms_trial_yearly
    override val trialNoteFreeTrial = Res.string.play_paywall_trial_note_free_trial
}
