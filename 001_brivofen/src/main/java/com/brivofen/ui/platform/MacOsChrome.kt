/*
 * Sets the macOS app appearance to dark or light through the Objective-C runtime, loaded with JNA,
 * and offers a Compose effect that reapplies it when the theme flag changes. Classes and selectors
 * are looked up by name, messages go through objc_msgSend, and the work runs inside an autorelease
 * pool. Any failure, including a nil reply, is logged as a warning instead of thrown.
 */
package com.brivofen.ui.platform

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopOs

/**
 * Sets the process-wide NSApplication appearance so the macOS title bar follows the app theme.
 */
object MacOsChrome {
    fun applyAppearance(dark: Boolean) {
        // Returning here keeps the lazy objc library from ever loading on other systems.
        if (!DesktopOs.isMac()) return
        runCatching {
            val pool = objectMessage(classNamed("NSAutoreleasePool"), "new")
            try {
                val app = objectMessage(classNamed("NSApplication"), "sharedApplication")
                val name = objectMessage(
                    classNamed("NSString"),
                    "stringWithUTF8String:",
                    if (dark) "NSAppearanceNameDarkAqua" else "NSAppearanceNameAqua",
                )
                // A nil result makes objectMessage throw, which runCatching turns into the warning
                // below.
                val appearance = objectMessage(classNamed("NSAppearance"), "appearanceNamed:", name)
                // Apply the appearance on the main thread without waiting.
                messageSend.invokeVoid(
                    arrayOf(
                        app,
                        selector("performSelectorOnMainThread:withObject:waitUntilDone:"),
                        selector("setAppearance:"),
                        appearance,
                        0,
                    ),
                )
            } finally {
                // Draining in finally releases the pool even when a message above throws.
                messageSend.invokeVoid(arrayOf(pool, selector("drain")))
            }
        }.onFailure { error ->
            UiLog.w("MacOsChrome: could not theme the title bar (${error.message})")
        }
    }

    private val runtime by lazy { NativeLibrary.getInstance("objc") }
    private val messageSend by lazy { runtime.getFunction("objc_msgSend") }

    /**
     * A null selector throws here, so callers never pass a null selector to objc_msgSend.
     */
    private fun selector(name: String): Pointer = checkNotNull(runtime.getFunction("sel_registerName").invokePointer(arrayOf(name)))

    private fun classNamed(name: String): Pointer =
        runtime.getFunction("objc_getClass").invokePointer(arrayOf(name)) ?: error("Missing Cocoa class: $name")

    /**
     * The receiver and selector go first, matching the objc_msgSend argument order.
     */
    private fun objectMessage(
        receiver: Pointer,
        name: String,
        vararg arguments: Any?,
    ): Pointer = messageSend.invokePointer(arrayOf(receiver, selector(name), *arguments)) ?: error("Cocoa returned nil for $name")
}

/** Re-applies the macOS title-bar appearance whenever the app theme changes (no-op off macOS). */
@Composable
fun MacOsAppearanceThemeEffect(useDarkTheme: Boolean) {
    // Keyed on the flag, the effect runs on first composition and again only when the theme flips.
    LaunchedEffect(useDarkTheme) { MacOsChrome.applyAppearance(useDarkTheme) }
}
