package com.brivofen.data.subscription

/** The account's subscription tier. */
sealed interface Tier {
    data object Free : Tier
    data object Premium : Tier
}
