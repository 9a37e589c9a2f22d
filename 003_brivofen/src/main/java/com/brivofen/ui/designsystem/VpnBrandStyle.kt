/*
 * Shared brand colour constants: three gradient stops plus a dark surface colour.
 */
package com.brivofen.ui.designsystem

import androidx.compose.ui.graphics.Color

/**
 * 品牌风格常量：渐变停靠点（[Violet]/[Rose]/[Peach]）与承载面色 [Graphite]。
 */
object VpnBrandStyle {
    val Graphite = Color(0xFF171321)

    // ——— 品牌渐变停靠点 ———
    val Violet = Color(0xFFA38ADE)
    val Rose = Color(0xFFD98AB9)

    val Peach = Color(0xFFF1AD87)
}
