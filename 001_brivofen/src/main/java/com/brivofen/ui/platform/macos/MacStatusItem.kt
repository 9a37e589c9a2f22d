package com.brivofen.ui.platform.macos

import com.sun.jna.Pointer
import com.brivofen.ui.platform.menubar.MenuBarAction
import com.brivofen.ui.platform.menubar.MenuBarModel
import java.util.concurrent.atomic.AtomicReference
import javax.swing.SwingUtilities

/**
 * Owns the menu-bar extra, built directly on AppKit's `NSStatusItem`.
 *
 * All AppKit work is queued onto the main thread via [MacAppKit]; the public
 * members below are the cross-thread surface.
 */
object MacStatusItem : MacAppKit.Delegate {

    /** An item was chosen; invoked on the Swing event thread. */
    @Volatile
    var onAction: ((MenuBarAction) -> Unit)? = null

    /**
     * The item is no longer visible in the menu bar, for example because the user
     * removed it; invoked once per created item on the Swing event thread.
     */
    @Volatile
    var onRemovedByUser: (() -> Unit)? = null

    /** The menu was opened; invoked on the Swing event thread. */
    @Volatile
    var onMenuOpened: (() -> Unit)? = null

    /**
     * Written from any thread and read on the main thread when the menu opens, so a menu opened
     * before a queued update runs still shows the newest model.
     */
    private val latest = AtomicReference<MenuBarModel?>(null)

    /**
     * All of the following are touched on the main thread only.
     */
    private var statusItem: Pointer? = null
    private var menu: Pointer? = null
    private var image: Pointer? = null
    private var actions: List<MenuBarAction> = emptyList()
    private var shownProtected: Boolean? = null
    private var shownLabel: String? = null
    /**
     * Reset in create(), so each new item reports its removal once.
     */
    private var removalReported = false

    val isSupported: Boolean
        get() = MacAppKit.isAvailable

    /** Call form of [isSupported], for the callers that read it as a function. */
    @JvmName("isSupportedCall")
    fun isSupported(): Boolean = isSupported

    /** Shows the item, creating it first if it does not exist yet. */
    fun install(glyph: MenuBarGlyph, model: MenuBarModel) {
        if (!isSupported) return
        // Stored before posting, so the menu built when it opens reflects this model even while
        // the post is still queued.
        latest.set(model)
        // Set before anything is posted, so no callback from the new item arrives without a
        // delegate.
        MacAppKit.delegate = this
        MacAppKit.post {
            if (statusItem == null) {
                create(glyph)
            }
            applyButton(model)
        }
    }

    /**
     * Safe to call from any thread; returns immediately. The button is written on
     * the main thread, and only the values that actually changed.
     */
    fun update(model: MenuBarModel) {
        if (!isSupported) return
        latest.set(model)
        MacAppKit.post {
            // uninstall() won the race and queued itself ahead of this, so there is
            // nowhere left to write.
            if (statusItem != null) applyButton(model)
        }
    }

    fun uninstall() {
        if (!isSupported) return
        MacAppKit.post { destroy() }
    }

    // region MacAppKit.Delegate

    override fun menuNeedsUpdate(menu: Pointer) {
        // The bridge delegates for other menus too; only our own menu is rebuilt.
        if (menu != this.menu) return
        // The menu is rebuilt from the most recently stored model each time it opens.
        val model = latest.get()
        // With no model yet, the menu is built empty. The returned list is what menuItemChosen
        // indexes by tag.
        actions = StatusMenuContent.fill(menu, model?.entries ?: emptyList(), model?.rightToLeft ?: false)
        // Delegate callbacks arrive on the AppKit thread; listeners run on Swing's.
        SwingUtilities.invokeLater { onMenuOpened?.invoke() }
    }

    override fun menuItemChosen(item: Pointer) {
        // The item's tag indexes into the actions from the last rebuild; a tag out of range is
        // ignored.
        val action = actions.getOrNull(ObjC.sendLong(item, "tag").toInt()) ?: return
        // Runs right away on the AppKit thread, before the listener is queued onto Swing.
        if (action.bringsWindow) MacAppKit.activateNow()
        SwingUtilities.invokeLater { onAction?.invoke(action) }
    }

    override fun statusItemVisibilityChanged(statusItem: Pointer) {
        if (statusItem != this.statusItem) return
        if (removalReported) return
        // A notification that the item is still visible is not a removal.
        if (ObjC.sendBoolean(statusItem, "isVisible")) return
        // Reported once per created item.
        removalReported = true
        SwingUtilities.invokeLater { onRemovedByUser?.invoke() }
    }

    // endregion

    /** Call on the main thread. */
    private fun create(glyph: MenuBarGlyph) {
        val statusBar = systemStatusBar()
        val item = checkNotNull(ObjC.send(statusBar, "statusItemWithLength:", SQUARE_STATUS_ITEM_LENGTH)) {
            "No status item"
        }
        // Balanced by the release in destroy(). Without it the item would not outlive the current
        // autorelease pool.
        ObjC.sendVoid(item, "retain")

        // Set first, so the saved position is restored on the first appearance.
        ObjC.sendVoid(item, "setAutosaveName:", Foundation.string(AUTOSAVE_NAME))
        // This lets the user drag the item out of the menu bar, which statusItemVisibilityChanged
        // reports.
        ObjC.sendVoid(item, "setBehavior:", BEHAVIOR_REMOVAL_ALLOWED)
        ObjC.sendVoid(item, "setVisible:", true)

        val itemImage = StatusMenuContent.templateImage(glyph)
        val button = checkNotNull(ObjC.send(item, "button")) { "No status item button" }
        ObjC.sendVoid(button, "setImage:", itemImage)

        val itemMenu = Foundation.newInstance(ObjC.classNamed("NSMenu"))
        // The entries own their enabled state.
        ObjC.sendVoid(itemMenu, "setAutoenablesItems:", false)
        ObjC.sendVoid(itemMenu, "setDelegate:", MacAppKit.bridge)
        ObjC.sendVoid(item, "setMenu:", itemMenu)

        // Visibility changes of the item are reported to the bridge.
        ObjC.sendVoid(
            item,
            "addObserver:forKeyPath:options:context:",
            MacAppKit.bridge,
            Foundation.string("visible"),
            KEY_VALUE_OBSERVING_OPTION_NEW,
            null,
        )

        // Stored only after every step above has succeeded. If a check fails, statusItem stays
        // null and the next install() tries create() again.
        statusItem = item
        menu = itemMenu
        image = itemImage
        removalReported = false
    }

    /** Call on the main thread. */
    private fun destroy() {
        val item = statusItem ?: return
        // Removed before the item is released, so KVO is never left observing a released object.
        ObjC.sendVoid(item, "removeObserver:forKeyPath:", MacAppKit.bridge, Foundation.string("visible"))
        ObjC.sendVoid(systemStatusBar(), "removeStatusItem:", item)
        ObjC.sendVoid(item, "release")
        menu?.let {
            // Cleared so the bridge gets no more callbacks for a menu being released.
            ObjC.sendVoid(it, "setDelegate:", null)
            ObjC.sendVoid(it, "release")
        }
        image?.let { ObjC.sendVoid(it, "release") }
        statusItem = null
        menu = null
        image = null
        actions = emptyList()
        // Cleared so the first applyButton() on a new item writes every value.
        shownProtected = null
        shownLabel = null
    }

    /** Call on the main thread. Identical values are not written again. */
    private fun applyButton(model: MenuBarModel) {
        val item = statusItem ?: return
        val button = ObjC.send(item, "button") ?: return
        // shownProtected starts as null, so the first call always writes.
        if (shownProtected != model.isProtected) {
            // The button is dimmed while unprotected.
            ObjC.sendVoid(button, "setAppearsDisabled:", !model.isProtected)
            shownProtected = model.isProtected
        }
        if (shownLabel != model.statusLabel) {
            val label = Foundation.string(model.statusLabel)
            ObjC.sendVoid(button, "setToolTip:", label)
            ObjC.sendVoid(button, "setAccessibilityLabel:", label)
            shownLabel = model.statusLabel
        }
    }

    private fun systemStatusBar(): Pointer =
        checkNotNull(ObjC.send(ObjC.classNamed("NSStatusBar"), "systemStatusBar")) {
            "No system status bar"
        }

    // AppKit constant values.
    private const val SQUARE_STATUS_ITEM_LENGTH = -2.0
    private const val BEHAVIOR_REMOVAL_ALLOWED = 2L
    private const val KEY_VALUE_OBSERVING_OPTION_NEW = 1L

    /** AppKit keys the saved position of the item off this name. */
    private const val AUTOSAVE_NAME = "com.vaultvpn.desktop.statusItem"
}
