package com.brivofen.ui.designsystem

/**
 * Window width class, set by [rememberVpnAdaptive] from the window width in whole dp.
 */
enum class VpnWidthBucket {
    /** Narrower than 360dp. */
    Tight,

    /** 360dp up to 599dp. */
    Phone,

    /** 600dp and wider. */
    Wide,
}
