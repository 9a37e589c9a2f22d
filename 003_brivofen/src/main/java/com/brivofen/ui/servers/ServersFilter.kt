/*
 * Filter tabs for the server list, each carrying the string resource for its label; DOUBLE_VPN
 * takes its label from the multihop title string.
 */
package com.brivofen.ui.servers

import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.multihop_title
import com.brivofen.ui.resources.servers_filter_country
import com.brivofen.ui.resources.servers_whitelist
import org.jetbrains.compose.resources.StringResource

enum class ServersFilter(val labelRes: StringResource) {
    COUNTRY(Res.string.servers_filter_country),
    WHITELIST(Res.string.servers_whitelist),
    DOUBLE_VPN(Res.string.multihop_title),
}
