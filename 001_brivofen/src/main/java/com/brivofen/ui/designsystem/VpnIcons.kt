package com.brivofen.ui.designsystem

import androidx.compose.ui.graphics.vector.ImageVector
import com.brivofen.ui.icons.Delete02
import com.brivofen.ui.icons.HugeIcons

/** Icons named by the action they stand for. */
object VpnIcons {
    val Delete: ImageVector get() = HugeIcons.Delete02
}
