package com.brivofen.ui.platform.menubar

import com.brivofen.ui.util.UiLog
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.Taskbar

/**
 * Puts the connection actions in the right-click menu of the app's Dock tile.
 *
 * Installed lazily and quietly: a JVM whose `Taskbar` cannot take a menu leaves the Dock tile
 * with its default one.
 */
internal object MacDockMenu {

    private var popup: PopupMenu? = null
    private var unsupported = false

    /** The rows already on the menu: an unchanged set of rows touches nothing. */
    private var shown: List<MenuBarEntry.Item> = emptyList()

    /**
     * Shows [model]'s items whose action is one of the Dock actions as the Dock menu.
     */
    fun update(model: MenuBarModel, onAction: (MenuBarAction) -> Unit) {
        // Only top-level items are searched; items inside submenus never reach the Dock.
        val rows = model.entries.filterIsInstance<MenuBarEntry.Item>().filter { it.action in DOCK_ACTIONS }
        // An equal list leaves the menu and its listeners as they are, so [onAction] is captured
        // only when the rows change.
        if (rows == shown) return
        // With no menu, `shown` stays unchanged and nothing is built.
        val menu = popup ?: install() ?: return
        menu.removeAll()
        for (row in rows) {
            val item = MenuItem(row.title).apply {
                isEnabled = row.enabled
                addActionListener { onAction(row.action) }
            }
            menu.add(item)
        }
        shown = rows
    }

    private fun install(): PopupMenu? {
        // Once marked unsupported, attaching is never tried again and nothing more is logged.
        if (unsupported) return null
        return runCatching {
            val taskbar = if (Taskbar.isTaskbarSupported()) Taskbar.getTaskbar() else null
            if (taskbar != null && taskbar.isSupported(Taskbar.Feature.MENU)) {
                PopupMenu().also {
                    taskbar.menu = it
                    popup = it
                }
            } else {
                unsupported = true
                UiLog.w("MacDockMenu: this JVM cannot attach a Dock menu")
                null
            }
        }.onFailure {
            unsupported = true
            UiLog.e(it, "MacDockMenu: could not attach the Dock menu")
        }.getOrNull()
    }

    /** What the Dock menu may start. */
    private val DOCK_ACTIONS = setOf(MenuBarAction.Connect, MenuBarAction.Disconnect, MenuBarAction.ChangeRegion)
}
