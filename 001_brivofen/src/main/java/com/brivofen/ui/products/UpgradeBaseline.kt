/*
 * Pairs a subscription tier with a hadLocked flag, compared and copied by value.
 */
package com.brivofen.ui.products

import com.brivofen.data.subscription.Tier

internal data class UpgradeBaseline(val tier: Tier, val hadLocked: Boolean)
