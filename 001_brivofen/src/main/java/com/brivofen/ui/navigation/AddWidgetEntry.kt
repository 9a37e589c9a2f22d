package com.brivofen.ui.navigation

/** How the platform adds a home-screen widget from App settings. */
sealed interface AddWidgetEntry {
    /** The platform can pin a widget itself; [request] asks for it. */
    class RequestPin(val request: () -> Unit) : AddWidgetEntry

    /** The platform cannot pin; the settings screen shows the widget guide instead. */
    data object ShowInstructions : AddWidgetEntry
}
