@file:JvmName("SupportedPlatformKt")

package com.brivofen.ui.support

import com.brivofen.ui.icons.HugeIcons
import com.brivofen.ui.icons.android
import com.brivofen.ui.icons.apple
import com.brivofen.ui.icons.chrome
import com.brivofen.ui.icons.linux
import com.brivofen.ui.icons.router
import com.brivofen.ui.icons.telegram
import com.brivofen.ui.icons.television
import com.brivofen.ui.icons.windows
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.support_devices_android
import com.brivofen.ui.resources.support_devices_android_tv
import com.brivofen.ui.resources.support_devices_apple_tv
import com.brivofen.ui.resources.support_devices_browser
import com.brivofen.ui.resources.support_devices_chrome
import com.brivofen.ui.resources.support_devices_computer
import com.brivofen.ui.resources.support_devices_ios
import com.brivofen.ui.resources.support_devices_linux
import com.brivofen.ui.resources.support_devices_macos
import com.brivofen.ui.resources.support_devices_messenger
import com.brivofen.ui.resources.support_devices_mobile
import com.brivofen.ui.resources.support_devices_network
import com.brivofen.ui.resources.support_devices_routers
import com.brivofen.ui.resources.support_devices_telegram
import com.brivofen.ui.resources.support_devices_tv
import com.brivofen.ui.resources.support_devices_windows

/** Platforms the app is available on today. */
val availablePlatforms = listOf(
    SupportedPlatform(Res.string.support_devices_android, Res.string.support_devices_mobile, HugeIcons.android),
    SupportedPlatform(Res.string.support_devices_windows, Res.string.support_devices_computer, HugeIcons.windows),
    SupportedPlatform(Res.string.support_devices_android_tv, Res.string.support_devices_tv, HugeIcons.television),
)

/** Platforms that are announced but not yet available. */
val upcomingPlatforms = listOf(
    SupportedPlatform(Res.string.support_devices_ios, Res.string.support_devices_mobile, HugeIcons.apple),
    SupportedPlatform(Res.string.support_devices_macos, Res.string.support_devices_computer, HugeIcons.apple),
    SupportedPlatform(Res.string.support_devices_linux, Res.string.support_devices_computer, HugeIcons.linux),
    SupportedPlatform(Res.string.support_devices_chrome, Res.string.support_devices_browser, HugeIcons.chrome),
    SupportedPlatform(Res.string.support_devices_apple_tv, Res.string.support_devices_tv, HugeIcons.apple),
    SupportedPlatform(Res.string.support_devices_routers, Res.string.support_devices_network, HugeIcons.router),
    SupportedPlatform(Res.string.support_devices_telegram, Res.string.support_devices_messenger, HugeIcons.telegram),
)
