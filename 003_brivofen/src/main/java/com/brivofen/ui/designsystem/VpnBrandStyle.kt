/*
 * Shared brand colour constants: three gradient stops plus a dark surface colour.
 */
package com.brivofen.ui.designsystem

import androidx.compose.ui.graphics.Color

/**
 * 品牌风格常量：渐变停靠点（[violet]/[rose]/[peach]）与承载面色 [graphite]。
 */
object VpnBrandStyle {
    val graphite = Color(0xFF171321)

    // ——— 品牌渐变停靠点 ———
    val violet = Color(0xFFA38ADE)
    val rose = Color(0xFFD98AB9)

    val peach = Color(0xFFF1AD87)
}
