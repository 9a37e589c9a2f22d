package com.brivofen.ui.support

/** What a server-list reading showed. */
internal enum class ServerReading {
    /**
     * A reading that got nothing back, kept apart from the three answers below.
     */
    NO_ANSWER,
    FREE,
    PREMIUM,
    SPLIT,
}
