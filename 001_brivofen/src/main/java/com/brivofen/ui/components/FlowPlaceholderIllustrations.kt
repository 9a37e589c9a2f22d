package com.brivofen.ui.components

import androidx.compose.ui.graphics.vector.ImageVector
import com.brivofen.ui.icons.strokeIcon

/** Line drawings that head the empty states of multi-step flows. */
object FlowPlaceholderIllustrations {
    /** Entry, relay and exit nodes joined by one route: a multi-hop connection. */
    val ConnectionPath: ImageVector by strokeIcon(
        "ConnectionPath",
        arrayOf(
            "M2.5 18A2.5 2.5 0 1 0 7.5 18A2.5 2.5 0 1 0 2.5 18Z",
            "M9.5 6A2.5 2.5 0 1 0 14.5 6A2.5 2.5 0 1 0 9.5 6Z",
            "M16.5 18A2.5 2.5 0 1 0 21.5 18A2.5 2.5 0 1 0 16.5 18Z",
            "M6.3 15.8L10.7 8.2",
            "M13.3 8.2L17.7 15.8",
        ),
    )
}
