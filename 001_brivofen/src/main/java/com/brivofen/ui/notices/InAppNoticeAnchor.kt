package com.brivofen.ui.notices

import androidx.compose.runtime.Stable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.unit.IntSize

/**
 * Observable geometry of the element the notice host positions itself against: its position in the
 * root, its size ([IntSize.Zero] until measured) and its current alpha.
 */
@Stable
class InAppNoticeAnchor(private val alphaSource: State<() -> Float>) {
    /**
     * Null until first placed, and size stays Zero until measured. Both are snapshot state, so
     * readers re-run when the geometry changes.
     */
    internal var positionInRoot: Offset? by mutableStateOf(null)
    internal var size: IntSize by mutableStateOf(IntSize.Zero)

    /** The anchor's current alpha — [alphaSource] read raw. */
    internal fun alpha(): Float = alphaSource.value()
}
