package com.brivofen.ui.servers

import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.servers_premium_subscription_ended
import com.brivofen.ui.resources.servers_premium_subscription_required
import com.brivofen.ui.resources.servers_premium_trial_ended
import org.jetbrains.compose.resources.StringResource

/**
 * Notice shown for the premium server section.
 */
internal enum class PremiumSectionNotice(val message: StringResource) {
    /** A subscription is required for premium servers. */
    SUBSCRIPTION_REQUIRED(Res.string.servers_premium_subscription_required),
    /** The subscription has ended. */
    SUBSCRIPTION_ENDED(Res.string.servers_premium_subscription_ended),
    /** The trial has ended. */
    TRIAL_ENDED(Res.string.servers_premium_trial_ended),
}
