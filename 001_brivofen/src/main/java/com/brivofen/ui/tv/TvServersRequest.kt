package com.brivofen.ui.tv

import androidx.compose.ui.focus.FocusRequester
import com.brivofen.ui.servers.ServersFilter

/**
 * "Show these servers" request. The filter confines the list to the chosen tier; [token] tells repeated
 * requests apart, and [entryFocus] is where focus lands on the list.
 */
internal data class TvServersRequest(val filter: ServersFilter, val token: Int, val entryFocus: FocusRequester)
