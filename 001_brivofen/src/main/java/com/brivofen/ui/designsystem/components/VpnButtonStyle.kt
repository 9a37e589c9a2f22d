package com.brivofen.ui.designsystem.components

/** Button style variants. */
enum class VpnButtonStyle { Primary, Secondary, Subdued }
