package com.brivofen.ui.main

import com.brivofen.data.VpnServer

/**
 * The free Xdrive row a free-tier user can connect to, plus the allowance size in bytes.
 */
internal class FreeAllowanceRow(val row: VpnServer, val sizeBytes: Long)
