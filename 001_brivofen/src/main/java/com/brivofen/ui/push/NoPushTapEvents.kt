/*
 * Supplies a PushTapEvents whose tap flow completes at once without emitting.
 */
package com.brivofen.ui.push

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.emptyFlow

internal object NoPushTapEvents : PushTapEvents { override val taps: Flow<PushTap> = emptyFlow() }
