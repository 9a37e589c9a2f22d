package com.brivofen.ui.splittunneling

/**
 * Notices about an export / import of the site-based lists: export-empty, unreadable, too-large, success,
 * and failure outcomes.
 */
sealed interface SiteTransferNotice {
    data class Exported(val domains: Int, val ipTargets: Int) : SiteTransferNotice
    /**
     * An empty export is its own notice, kept apart from ExportFailed.
     */
    data object ExportEmpty : SiteTransferNotice
    data object ExportFailed : SiteTransferNotice
    /**
     * Unlike Exported, an import also reports skipped entries alongside its per-list counts.
     */
    data class Imported(val domains: Int, val ipTargets: Int, val skipped: Int) : SiteTransferNotice
    data object ImportUnreadable : SiteTransferNotice
    /** The picked file exceeded [limit]. */
    data class ImportTooLarge(val limit: Int) : SiteTransferNotice
    data object ImportFailed : SiteTransferNotice
}
