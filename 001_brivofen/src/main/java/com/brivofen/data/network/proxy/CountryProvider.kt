package com.brivofen.data.network.proxy

import java.util.Locale

/** The country the user is in, as an ISO 3166-1 alpha-2 code ("" when unknown). */
interface CountryProvider {
    fun isoCountry(): String
}

/** The country of the system's locale settings; no network lookup. */
class DesktopCountryProvider : CountryProvider {
    override fun isoCountry(): String = Locale.getDefault().country.uppercase(Locale.ROOT)
}
