package com.brivofen.ui.splittunneling

/**
 * Result of parsing a site entry: an accepted value, or a typed rejection.
 */
sealed interface SiteEntryParse {
    /**
     * Sealed, so a when over both cases needs no else branch.
     */
    data class Accepted(val value: String) : SiteEntryParse
    data class Rejected(val error: SiteEntryError) : SiteEntryParse
}
