package com.brivofen.ui.servers

/** Top-level display phase of the servers body. */
private enum class ServersBodyPhase { Loading, Error, Content }
