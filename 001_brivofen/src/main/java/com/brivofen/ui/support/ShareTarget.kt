package com.brivofen.ui.support

/** The scope of a single share hand-off. */
enum class ShareTarget {
    /** Any share/open target. */
    ANY,

    /** Telegram only. */
    TELEGRAM,
}
