package com.brivofen.ui.designsystem

import androidx.compose.ui.unit.dp

/** Spacing scale. */
object VpnSpacing {
    /**
     * Steps of 4 dp from Xs to Xxl; Xxs halves that and Xxxl jumps 8.
     */
    val Xxs = 2.dp
    val Xs = 4.dp
    val Sm = 8.dp
    val Md = 12.dp
    val Lg = 16.dp
    val Xl = 20.dp
    val Xxl = 24.dp
    val Xxxl = 32.dp

    // Most callers spell the steps in lower case. Both spellings would compile to the same JVM
    // getter, so these carry their own JVM names.
    @get:JvmName("xxs") val xxs = Xxs
    @get:JvmName("xs") val xs = Xs
    @get:JvmName("sm") val sm = Sm
    @get:JvmName("md") val md = Md
    @get:JvmName("lg") val lg = Lg
    @get:JvmName("xl") val xl = Xl
    @get:JvmName("xxl") val xxl = Xxl
    @get:JvmName("xxxl") val xxxl = Xxxl
}
