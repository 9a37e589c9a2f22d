package com.brivofen.ui.platform

import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.ptr.IntByReference
import com.sun.jna.win32.StdCallLibrary
import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopOs
import java.awt.Window

/**
 * Re-skins the Windows title bar to match the app theme via `DwmSetWindowAttribute`.
 */
object WindowsChrome {

    /**
     * Colours the frame dark or light according to `dark`. No-op off Windows; if neither
     * attribute id is accepted, the frame is left as-is.
     */
    fun applyCaptionTheme(window: Window, dark: Boolean) {
        if (!DesktopOs.isWindows()) return
        try {
            val hwnd = WinDef.HWND(Native.getWindowPointer(window))
            // DWM reads a 4-byte BOOL, so the value is 1 or 0 and the size passed is
            // Int.SIZE_BYTES.
            val value = IntByReference(if (dark) 1 else 0)
            val immersive = Dwm.INSTANCE.DwmSetWindowAttribute(hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE, value.pointer, Int.SIZE_BYTES)
            // Attribute 19 is tried only when 20 is rejected; if both fail, applied stays false
            // and the repaint is skipped.
            val applied = if (immersive == S_OK) true else {
                Dwm.INSTANCE.DwmSetWindowAttribute(hwnd, DWMWA_USE_IMMERSIVE_DARK_MODE_PRE_20H1, value.pointer, Int.SIZE_BYTES) == S_OK
            }

            // On a window that is already showing, force a frame change and repaint so the
            // new caption colour becomes visible.
            if (applied && window.isShowing) {
                // The zero position and size are ignored because of NOSIZE and NOMOVE;
                // FRAMECHANGED makes Windows recompute the frame.
                User32.INSTANCE.SetWindowPos(
                    hwnd, null, 0, 0, 0, 0,
                    REFRESH_FRAME_FLAGS,
                )
                User32.INSTANCE.RedrawWindow(hwnd, null, null, WinDef.DWORD(REDRAW_FRAME_FLAGS.toLong()))
            }
        } catch (e: Throwable) {
            // non-critical cosmetic - never fail the window over the title bar
            UiLog.w("WindowsChrome: could not theme the title bar (${e.message})")
        }
    }

    /**
     * The Windows "client area animation" setting (`SPI_GETCLIENTAREAANIMATION`), read fresh
     * on every call. `null` off Windows or on failure.
     */
    fun clientAreaAnimationsEnabled(): Boolean? {
        if (!DesktopOs.isWindows()) return null
        return runCatching {
            // The seed of 1 is read only on success; a failed call returns null, and runCatching
            // turns any thrown error into null too.
            IntByReference(1).let { buf ->
                if (SystemParameters.INSTANCE.SystemParametersInfoW(SPI_GETCLIENTAREAANIMATION, 0, buf, 0)) {
                    buf.value != 0
                } else {
                    null
                }
            }
        }.getOrNull()
    }

    private const val S_OK = 0
    // Tried with 20 first, then 19.
    private const val DWMWA_USE_IMMERSIVE_DARK_MODE = 20
    private const val DWMWA_USE_IMMERSIVE_DARK_MODE_PRE_20H1 = 19
    private const val SPI_GETCLIENTAREAANIMATION = 0x1042
    // SWP_NOSIZE | SWP_NOMOVE | SWP_NOZORDER | SWP_NOACTIVATE | SWP_FRAMECHANGED
    private const val REFRESH_FRAME_FLAGS = 0x0037
    // RDW_INVALIDATE | RDW_UPDATENOW | RDW_FRAME
    private const val REDRAW_FRAME_FLAGS = 0x0501

    // Loaded lazily via Native.load so nothing DWM-specific is loaded until first use.
    private interface Dwm : StdCallLibrary {
        fun DwmSetWindowAttribute(hwnd: WinDef.HWND, attribute: Int, value: Pointer, size: Int): Int

        companion object {
            /**
             * Reached only after the isWindows check, so dwmapi is never loaded on other systems.
             */
            val INSTANCE: Dwm by lazy { Native.load("dwmapi", Dwm::class.java) }
        }
    }

    private interface SystemParameters : StdCallLibrary {
        fun SystemParametersInfoW(action: Int, param: Int, value: IntByReference, winIni: Int): Boolean

        companion object {
            val INSTANCE: SystemParameters by lazy { Native.load("user32", SystemParameters::class.java) }
        }
    }
}
