/*
 * Wraps a scene as a plain index function that forwards to jumpTo.
 */
package com.brivofen.ui.settings.widgetguide

internal class WidgetGuideJumpTo(
    private val receiver: WidgetGuideScene
) : (Int) -> Unit {
    override fun invoke(index: Int) = receiver.jumpTo(index)
}
