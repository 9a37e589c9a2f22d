/*
 * Supplies the App Store wording for the subscription status screens and the paywall. It binds
 * each text slot of StoreCopy to a resource from the generated Res catalog. The object holds no
 * state and has no methods, so callers read its properties and resolve them to text when they
 * display them. Status texts come from the app_store_sub keys and paywall texts from the
 * app_store_paywall keys.
 */
package com.brivofen.ui.products

import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.app_store_paywall_terms_intro_monthly
import com.brivofen.ui.resources.app_store_paywall_terms_intro_yearly
import com.brivofen.ui.resources.app_store_paywall_terms_monthly
import com.brivofen.ui.resources.app_store_paywall_terms_semiannual
import com.brivofen.ui.resources.app_store_paywall_terms_trial_monthly
import com.brivofen.ui.resources.app_store_paywall_terms_trial_yearly
import com.brivofen.ui.resources.app_store_paywall_terms_yearly
import com.brivofen.ui.resources.app_store_paywall_trial_note
import com.brivofen.ui.resources.app_store_paywall_trial_note_free_trial
import com.brivofen.ui.resources.app_store_sub_active_until
import com.brivofen.ui.resources.app_store_sub_banner_neutral
import com.brivofen.ui.resources.app_store_sub_billing_retry
import com.brivofen.ui.resources.app_store_sub_canceled
import com.brivofen.ui.resources.app_store_sub_canceled_plain
import com.brivofen.ui.resources.app_store_sub_cta_note
import com.brivofen.ui.resources.app_store_sub_extend_note
import com.brivofen.ui.resources.app_store_sub_grace
import com.brivofen.ui.resources.app_store_sub_manage_cta
import com.brivofen.ui.resources.app_store_sub_manage_on_device
import com.brivofen.ui.resources.app_store_sub_managed_elsewhere
import com.brivofen.ui.resources.app_store_sub_neutral
import com.brivofen.ui.resources.app_store_sub_renews_on

import org.jetbrains.compose.resources.PluralStringResource
import org.jetbrains.compose.resources.StringResource

/**
 * Because this is an object, one shared instance serves every caller. Other wording would come
 * from another StoreCopy implementation, since these bindings are fixed vals.
 */
internal object AppStoreCopy : StoreCopy {
    override val renewsOn: StringResource = Res.string.app_store_sub_renews_on
    override val activeUntil: StringResource = Res.string.app_store_sub_active_until
    override val grace: StringResource = Res.string.app_store_sub_grace
    override val canceled: StringResource = Res.string.app_store_sub_canceled
    override val canceledPlain: StringResource = Res.string.app_store_sub_canceled_plain
    /**
     * The paymentSuspended slot is bound to the billing_retry key, so here the slot name and the
     * resource name differ.
     */
    override val paymentSuspended: StringResource = Res.string.app_store_sub_billing_retry
    override val neutral: StringResource = Res.string.app_store_sub_neutral
    override val manageCta: StringResource = Res.string.app_store_sub_manage_cta
    override val managedElsewhere: StringResource = Res.string.app_store_sub_managed_elsewhere
    override val manageOnOtherDevice: StringResource = Res.string.app_store_sub_manage_on_device
    override val bannerNeutral: StringResource = Res.string.app_store_sub_banner_neutral
    override val ctaNote: StringResource = Res.string.app_store_sub_cta_note
    override val extendNote: StringResource = Res.string.app_store_sub_extend_note
    /**
     * trialNote and trialNoteFreeTrial below are separate resources that are both exposed, so the
     * caller chooses which one to show.
     */
    override val trialNote: StringResource = Res.string.app_store_paywall_trial_note
    override val termsMonthly: StringResource = Res.string.app_store_paywall_terms_monthly
    override val termsSemiannual: StringResource = Res.string.app_store_paywall_terms_semiannual
    override val termsYearly: StringResource = Res.string.app_store_paywall_terms_yearly
    override val introTermsMonthly: StringResource = Res.string.app_store_paywall_terms_intro_monthly
    override val introTermsYearly: StringResource = Res.string.app_store_paywall_terms_intro_yearly
    /**
     * These two trial terms are plural resources, so the caller must pass a quantity to get the
     * right grammatical form. For example, a count of 1 and a count of 7 can resolve to different
     * strings.
     */
    override val trialTermsMonthly: PluralStringResource = Res.plurals.app_store_paywall_terms_trial_monthly
    override val trialTermsYearly: PluralStringResource = Res.plurals.app_store_paywall_terms_trial_yearly
    override val trialNoteFreeTrial: StringResource = Res.string.app_store_paywall_trial_note_free_trial
}
