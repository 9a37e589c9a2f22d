package com.brivofen.ui.platform.menubar

import com.brivofen.data.CountryLocalization
import com.brivofen.data.VpnServer
import com.brivofen.data.server.CountryGroup
import com.brivofen.data.server.ServerTier
import com.brivofen.data.server.toCountryGroups

/**
 * Country pools for the region submenus, with flag-prefixed labels. [free]/[premium] are
 * partitioned by tier on each visible server.
 */
internal class MenuCountryPools(val free: List<MenuCountry>, val premium: List<MenuCountry>) {
    companion object {
        fun of(servers: List<VpnServer>): MenuCountryPools {
            // Hidden servers are dropped before grouping, so a country whose servers are all
            // hidden gets no entry in either pool.
            val visible = servers.filter { it.isVisible }
            // partition returns the matching items first, so premium is destructured first; every
            // tier other than FREE counts as premium.
            val (premiumServers, freeServers) = visible.partition { it.tier != ServerTier.FREE }
            // The constructor takes free first, the reverse of the destructured order.
            return MenuCountryPools(menuCountries(freeServers), menuCountries(premiumServers))
        }

        // Sorted by the localized country name, without the flag prefix.
        private fun menuCountries(servers: List<VpnServer>): List<MenuCountry> =
            servers.toCountryGroups()
                .map { group: CountryGroup -> CountryLocalization.countryOnly(group.country) to group }
                .sortedBy { it.first }
                .map { (display, group) ->
                    MenuCountry(
                        key = group.country,
                        label = if (group.flag.isBlank()) display else "${group.flag} $display",
                        serverIds = group.servers.mapTo(hashSetOf()) { it.id },
                    )
                }
    }
}
