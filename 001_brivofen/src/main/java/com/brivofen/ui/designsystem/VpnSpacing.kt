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
}
