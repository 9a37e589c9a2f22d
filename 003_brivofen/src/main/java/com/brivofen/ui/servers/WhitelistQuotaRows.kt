/*
 * Keeps the whitelist quota flag up to date on server rows and picks the quota to show in the
 * header.
 */
package com.brivofen.ui.servers

import com.brivofen.data.VpnServer
import com.brivofen.data.whitelist.WhitelistQuota

/**
 * Sets the quota-exhausted flag to [exhausted] on whitelist quota leg rows that aren't locked and
 * whose flag differs; all other rows are kept as they are. Always returns a new list.
 */
internal fun List<VpnServer>.withWhitelistQuota(exhausted: Boolean): List<VpnServer> =
    map { server ->
        when {
            // Locked rows keep their flag. Rows whose flag already matches are returned as the
            // same instance, so only changed rows are copied.
            server.isWhitelistQuotaLeg && !server.locked && server.quotaExhausted != exhausted ->
                server.copy(quotaExhausted = exhausted)
            else -> server
        }
    }

/**
 * The quota to show in the list header: [quota] only while it is shown and there are metered rows
 * to show it over, otherwise null.
 */
internal fun whitelistQuotaHeaderOf(quota: WhitelistQuota?, hasMeteredRows: Boolean): WhitelistQuota? =
    quota?.takeIf { it.isShown && hasMeteredRows }
