package com.brivofen.ui.servers

/** Which content the header is presenting. */
internal enum class HeaderPhase { Loading, Connected, Free }
