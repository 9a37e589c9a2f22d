package com.brivofen.ui.platform

/**
 * Platforms without a store listing override canOpenStoreListing to return false.
 */
interface ReviewPrompter {
    /** Requests the platform's in-app review flow. */
    suspend fun requestInAppReview(): Boolean

    /** Whether this platform can open its store listing; true by default. */
    val canOpenStoreListing: Boolean
        get() = true

    /** Opens this app's store listing. */
    fun openStoreListing()
}
