/*
 * Both guide modes carry a token, and only Demo also carries a starting index.
 */
package com.brivofen.ui.settings.widgetguide

/** Mode the widget guide runs in: a demo starting at [Demo.from], or a user-driven one. */
sealed interface GuideMode {
    data class Demo(val from: Int, val token: Int) : GuideMode
    data class User(val token: Int) : GuideMode
}
