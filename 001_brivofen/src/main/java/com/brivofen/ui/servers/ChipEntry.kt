package com.brivofen.ui.servers

import androidx.compose.ui.focus.FocusRequester

/** A filter chip paired with its [FocusRequester]. */
internal data class ChipEntry(val filter: ServersFilter, val requester: FocusRequester)
