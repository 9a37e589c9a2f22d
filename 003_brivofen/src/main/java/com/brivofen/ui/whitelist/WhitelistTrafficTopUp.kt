/*
 * Bundles an optional top-up opener with a prefetch action; Closed has no opener and prefetches
 * nothing.
 */
package com.brivofen.ui.whitelist

import androidx.compose.runtime.Stable

@Stable
class WhitelistTrafficTopUp(
    val open: (() -> Unit)?,
    val prefetch: () -> Unit,
) {
    companion object {
        val Closed = WhitelistTrafficTopUp(open = null, prefetch = {})
    }
}
