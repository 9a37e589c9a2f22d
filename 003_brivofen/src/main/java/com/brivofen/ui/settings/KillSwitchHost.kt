package com.brivofen.ui.settings

/** Which platform variant of the kill-switch row to render. */
enum class KillSwitchHost { IOS, ANDROID, DESKTOP }
