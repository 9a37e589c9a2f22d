package com.brivofen.ui.designsystem

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * Whether the desktop shell renders the side navigation. Lets screens drop their own in-page
 * navigation only when the shell actually supplies a persistent nav; defaults to false.
 */
val LocalUsesSideNavigation: ProvidableCompositionLocal<Boolean> = staticCompositionLocalOf { false }
/** The same local as [LocalUsesSideNavigation], under the spelling some callers use. */
@get:JvmName("localUsesSideNavigation")
val localUsesSideNavigation: ProvidableCompositionLocal<Boolean> = LocalUsesSideNavigation
