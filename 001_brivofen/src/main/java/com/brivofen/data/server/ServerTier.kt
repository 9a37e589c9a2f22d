package com.brivofen.data.server

/** The pool a server belongs to: the free one or the paid one. */
enum class ServerTier {
    FREE,
    PREMIUM,
}
