package com.brivofen.ui.designsystem.components

/** Button sizes. */
enum class VpnButtonSize { Sm, Md, Lg }
