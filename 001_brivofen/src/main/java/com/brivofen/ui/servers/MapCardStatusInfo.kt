package com.brivofen.ui.servers

/**
 * What the status island renders: the country the user appears to be in, the
 * public IP, whether that IP is being refreshed, and an optional
 * [viaCountryCode].
 */
data class MapCardStatusInfo(
  val countryCode: String?,
  val ip: String?,
  val isIpRefreshing: Boolean,
  val viaCountryCode: String? = null,
)
