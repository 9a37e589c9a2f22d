package com.brivofen.ui.products

/**
 * Process-lifetime one-shot paywall opportunity.
 *
 * [consume] returns true the first time it is called in this process and false thereafter.
 */
object ColdStartPaywallOffer {
    /**
     * Kept in an object, so the flag resets only when the process restarts.
     */
    private var offered = false

    fun consume(): Boolean {
        if (offered) return false
        offered = true
        return true
    }
}
