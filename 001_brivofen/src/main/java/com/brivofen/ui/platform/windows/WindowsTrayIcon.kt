package com.brivofen.ui.platform.windows

import com.brivofen.ui.platform.menubar.MenuBarAction
import com.brivofen.ui.platform.menubar.MenuBarEntry
import com.brivofen.ui.platform.menubar.MenuBarModel
import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopOs
import java.awt.CheckboxMenuItem
import java.awt.Font
import java.awt.Menu
import java.awt.MenuItem
import java.awt.PopupMenu
import java.awt.SystemTray
import java.awt.Toolkit
import java.awt.TrayIcon
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent

/**
 * The notification-area ("system tray") icon on Windows, with a native AWT popup menu.
 *
 * Everything is a no-op off Windows.
 */
internal object WindowsTrayIcon {

    val isSupported: Boolean by lazy {
        // Any exception from the query counts as unsupported; the answer is computed once.
        DesktopOs.isWindows() && runCatching { SystemTray.isSupported() }.getOrDefault(false)
    }

    /** Call form of [isSupported], for the callers that read it as a function. */
    @JvmName("isSupportedCall")
    fun isSupported(): Boolean = isSupported

    private var icon: TrayIcon? = null
    private var images: TrayImages? = null

    /** The model last drawn; an equal model is not drawn again. */
    private var shownModel: MenuBarModel? = null

    /** Receives the actions chosen from the icon or its menu. */
    var onAction: ((MenuBarAction) -> Unit)? = null

    /**
     * Called on every press on the icon, before it is known whether a click or the start of a
     * drag follows.
     */
    var onPressed: (() -> Unit)? = null

    val isInstalled: Boolean get() = installed

    @Volatile
    private var installed = false

    /**
     * Creates and shows the icon, or refreshes it if it already exists. No-op off Windows.
     * Returns whether an icon is now shown.
     */
    fun install(images: TrayImages, model: MenuBarModel): Boolean {
        if (!isSupported) return false
        this.images = images
        // Images are stored first so that update draws with the new set.
        if (icon == null) create(images, model) else update(model)
        // False when create failed, since icon then stays null.
        return icon != null
    }

    private fun create(images: TrayImages, model: MenuBarModel) {
        runCatching {
            val popup = PopupMenu()
            val created =
                TrayIcon(images.forState(model), model.statusLabel, popup).apply {
                    isImageAutoSize = true
                    // A single left click and the icon's action event both open the window.
                    addMouseListener(clickListener)
                    addActionListener { onAction?.invoke(MenuBarAction.OpenWindow) }
                }
            SystemTray.getSystemTray().add(created)
            icon = created
            installed = true
            // Cleared so the update below is never skipped as equal to an earlier model, and the
            // new popup gets filled.
            shownModel = null
            update(model)
        }.onFailure {
            UiLog.e(it, "WindowsTrayIcon: Windows refused the notification area icon")
        }
    }

    /** Pushes a new model; a model equal to the one shown is ignored. */
    fun update(model: MenuBarModel) {
        val target = icon ?: return
        if (model == shownModel) return
        images?.let { target.image = it.forState(model) }
        // At most 127 characters are kept; a shorter label is used as is.
        target.toolTip = model.statusLabel.take(MAX_TOOLTIP)
        target.popupMenu?.let { fill(it, model.entries) }
        shownModel = model
    }

    fun uninstall() {
        val target = icon ?: return
        // State is cleared before removal, so a failing remove still leaves this uninstalled.
        icon = null
        installed = false
        shownModel = null
        runCatching { SystemTray.getSystemTray().remove(target) }
    }

    fun notify(title: String, text: String, warning: Boolean) {
        val target = icon ?: return
        runCatching {
            target.displayMessage(
                title,
                text,
                if (warning) TrayIcon.MessageType.WARNING else TrayIcon.MessageType.INFO,
            )
        }
    }

    // --- menu ---

    private fun fill(menu: Menu, entries: List<MenuBarEntry>) {
        menu.removeAll()
        entries.forEach { add(menu, it) }
        // Drop trailing separators.
        while (menu.itemCount > 0 && menu.getItem(menu.itemCount - 1).label == SEPARATOR) {
            menu.remove(menu.itemCount - 1)
        }
    }

    private fun add(menu: Menu, entry: MenuBarEntry) {
        when (entry) {
            // Info rows are not shown in the native menu.
            is MenuBarEntry.Info -> Unit
            is MenuBarEntry.Separator -> {
                // A separator is added only after a real item, so the menu never starts with one
                // or shows two in a row.
                val last = menu.takeIf { it.itemCount > 0 }?.getItem(menu.itemCount - 1)
                if (last != null && last.label != SEPARATOR) menu.addSeparator()
            }
            is MenuBarEntry.Header -> menu.add(
                MenuItem(entry.title).apply { isEnabled = false }
            )
            is MenuBarEntry.Item -> if (entry.enabled) menu.add(itemFor(entry))
            is MenuBarEntry.Submenu -> {
                val sub = Menu(entry.title)
                // Filled first, with its own trailing separators dropped, so a submenu holding
                // only Info rows or separators counts as empty.
                fill(sub, entry.entries)
                // Empty submenus are left out.
                if (sub.itemCount > 0) menu.add(sub)
            }
        }
    }

    private fun itemFor(entry: MenuBarEntry.Item): MenuItem {
        val item =
            if (entry.checked) {
                // A checked item fires its action through the item listener when it is toggled.
                CheckboxMenuItem(entry.title, true).apply {
                    addItemListener { onAction?.invoke(entry.action) }
                }
            } else {
                MenuItem(entry.title).apply {
                    addActionListener { onAction?.invoke(entry.action) }
                }
            }
        if (entry.isDefault) boldMenuFont()?.let { item.font = it }
        return item
    }

    /**
     * The Windows menu font (`win.menu.font`) in bold, or null where the toolkit does not
     * report one.
     */
    private fun boldMenuFont(): Font? =
        (Toolkit.getDefaultToolkit().getDesktopProperty("win.menu.font") as? Font)
            ?.deriveFont(Font.BOLD)

    /** The label AWT gives a menu separator. */
    private const val SEPARATOR = "-"

    /** Longest tooltip the icon is given. */
    private const val MAX_TOOLTIP = 127

    private val clickListener =
        object : MouseAdapter() {
            override fun mousePressed(event: MouseEvent) {
                onPressed?.invoke()
            }

            override fun mouseClicked(event: MouseEvent) {
                // Only the first click of a sequence with the left button opens the window.
                if (event.button == MouseEvent.BUTTON1 && event.clickCount == 1) {
                    onAction?.invoke(MenuBarAction.OpenWindow)
                }
            }
        }
}
