package com.brivofen.ui.settings

/** The page [DnsSettingsScreen] shows: the overview or one of its two sub-pages. */
internal enum class DnsPage { Overview, Custom, Vault }
