package com.brivofen.ui.tv

import androidx.compose.ui.focus.FocusRequester

/**
 * Hoisted focus handles for one rail tab item.
 *
 * @property requester focus requester for the item root.
 * @property contentEntry optional focus requester for the item's content entry point.
 */
internal data class TvRailItemFocus(
    val requester: FocusRequester,
    val contentEntry: FocusRequester?,
)
