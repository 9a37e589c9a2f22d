/*
 * A suspend function that returns its argument unchanged and never actually suspends.
 */
package com.brivofen.ui.settings.widgetguide

private suspend fun echoFlag(flag: Boolean): Boolean = flag
