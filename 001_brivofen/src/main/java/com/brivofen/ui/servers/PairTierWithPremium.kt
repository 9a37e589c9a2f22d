/*
 * Bundles a subscription tier with its premium flag into one unchanged Pair.
 */
package com.brivofen.ui.servers

import com.brivofen.data.subscription.Tier

suspend fun pairTierWithPremium(tier: Tier, ticketPremium: Boolean): Pair<Tier, Boolean> {
    return tier to ticketPremium
}
