package com.brivofen.ui.splittunneling

/**
 * The three split-tunneling pages, each carrying one purpose.
 */
internal enum class SplitTunnelingPage { POLICY, SITES, IPS }
