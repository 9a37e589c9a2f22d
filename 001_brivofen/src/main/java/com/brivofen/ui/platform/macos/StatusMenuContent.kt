package com.brivofen.ui.platform.macos

import com.sun.jna.Pointer
import com.brivofen.ui.platform.menubar.MenuBarAction
import com.brivofen.ui.platform.menubar.MenuBarEntry

/**
 * The menu the status item shows, and the status item's glyph.
 *
 * Translates [MenuBarEntry]s into AppKit calls. The glyph is a *template* image built from
 * [MenuBarGlyph]'s renditions.
 */
internal object StatusMenuContent {
    /** `NSControlStateValueOn`. */
    private const val CONTROL_STATE_ON = 1L

    /**
     * Raw values of `NSUserInterfaceLayoutDirection`.
     */
    private const val LAYOUT_LEFT_TO_RIGHT = 0L
    private const val LAYOUT_RIGHT_TO_LEFT = 1L

    /**
     * Replaces the menu's items, returning the actions its tagged items answer to — tag `i`
     * fires `actions[i]`.
     *
     * [rightToLeft] sets the layout direction of the menu and of its submenus.
     */
    fun fill(
        menu: Pointer,
        entries: List<MenuBarEntry>,
        rightToLeft: Boolean,
    ): List<MenuBarAction> {
        // Clearing first lets tags restart at 0 with the fresh actions list, so no leftover item
        // keeps a tag that indexes the new list.
        ObjC.sendVoid(menu, "removeAllItems")
        setDirection(menu, rightToLeft)
        val actions = mutableListOf<MenuBarAction>()
        entries.forEach { addEntry(menu, it, actions, rightToLeft) }
        return actions
    }

    /**
     * The glyph as an `NSImage`. Every one of its [MenuBarGlyph.pngRenditions] that decodes is
     * added as a representation.
     */
    fun templateImage(glyph: MenuBarGlyph): Pointer {
        val image = Foundation.alloc(ObjC.classNamed("NSImage"))
            .let { ObjC.send(it, "initWithSize:", NSSize.ByValue(glyph.points, glyph.points)) }
            ?: error("NSImage refused its size")
        // A rendition that does not decode is skipped; if none decode, the image has no
        // representations.
        for (png in glyph.pngRenditions) {
            val rep = ObjC.send(
                ObjC.classNamed("NSBitmapImageRep"),
                "imageRepWithData:",
                Foundation.data(png),
            ) ?: continue
            // Sized in points, not pixels.
            ObjC.sendVoid(rep, "setSize:", NSSize.ByValue(glyph.points, glyph.points))
            ObjC.sendVoid(image, "addRepresentation:", rep)
        }
        // AppKit draws template images from their alpha alone and tints them to match the menu
        // bar.
        ObjC.sendVoid(image, "setTemplate:", true)
        ObjC.sendVoid(image, "setAccessibilityDescription:", Foundation.string(glyph.description))
        return image
    }

    private fun addEntry(
        menu: Pointer,
        entry: MenuBarEntry,
        actions: MutableList<MenuBarAction>,
        rightToLeft: Boolean,
    ) {
        // Convenience constructors are not alloc-owned, so separators and section headers take no
        // release.
        when (entry) {
            MenuBarEntry.Separator -> ObjC.sendVoid(
                menu, "addItem:", ObjC.send(ObjC.classNamed("NSMenuItem"), "separatorItem"),
            )

            is MenuBarEntry.Header -> addHeader(menu, entry.title)

            is MenuBarEntry.Info -> {
                val item = addItem(menu, entry.title, enabled = false)
                entry.toolTip?.let { ObjC.sendVoid(item, "setToolTip:", Foundation.string(it)) }
            }

            is MenuBarEntry.Item -> {
                // The tag is the index this action is about to take, so tag i fires actions[i];
                // the first three tagged items get tags 0, 1 and 2.
                val item = addItem(menu, entry.title, entry.enabled, tag = actions.size.toLong())
                actions += entry.action
                if (entry.checked) ObjC.sendVoid(item, "setState:", CONTROL_STATE_ON)
            }

            is MenuBarEntry.Submenu -> {
                val parent = addItem(menu, entry.title, enabled = true)
                val child = checkNotNull(
                    Foundation.alloc(ObjC.classNamed("NSMenu"))
                        .let { ObjC.send(it, "initWithTitle:", Foundation.string(entry.title)) },
                )
                // Items keep the enabled state set on them.
                ObjC.sendVoid(child, "setAutoenablesItems:", false)
                setDirection(child, rightToLeft)
                // Nested items append to the same actions list, so tags keep counting across
                // submenus and stay unique in the whole tree.
                entry.entries.forEach { addEntry(child, it, actions, rightToLeft) }
                ObjC.sendVoid(parent, "setSubmenu:", child)
                // After `setSubmenu:` the parent item holds the child; releasing only now balances
                // the alloc without freeing it first.
                ObjC.sendVoid(child, "release")
            }
        }
    }

    /**
     * Adds an `NSMenuItem` to [menu]. With a [tag], the item's action goes to [MacAppKit.bridge],
     * which reports the tag of the chosen item.
     */
    private fun addItem(menu: Pointer, title: String, enabled: Boolean, tag: Long? = null): Pointer {
        val item = Foundation.alloc(ObjC.classNamed("NSMenuItem"))
            .let {
                ObjC.send(
                    it,
                    "initWithTitle:action:keyEquivalent:",
                    Foundation.string(title),
                    if (tag != null) ObjC.selector("vaultvpnMenuItemChosen:") else null,
                    Foundation.string(""),
                )
            } ?: error("NSMenuItem refused \"$title\"")
        if (tag != null) {
            ObjC.sendVoid(item, "setTarget:", MacAppKit.bridge)
            ObjC.sendVoid(item, "setTag:", tag)
        }
        ObjC.sendVoid(item, "setEnabled:", enabled)
        ObjC.sendVoid(menu, "addItem:", item)
        // `addItem:` retains the item; balance the allocation.
        ObjC.sendVoid(item, "release")
        // Still valid after the release because the menu holds it; callers use it only while it
        // stays in the menu.
        return item
    }

    private fun addHeader(menu: Pointer, title: String) {
        val itemClass = ObjC.classNamed("NSMenuItem")
        // Asked at run time because not every AppKit has this class method.
        if (ObjC.respondsTo(itemClass, "sectionHeaderWithTitle:")) {
            ObjC.sendVoid(
                menu, "addItem:",
                ObjC.send(itemClass, "sectionHeaderWithTitle:", Foundation.string(title)),
            )
        } else {
            // No section headers available: a disabled item stands in.
            addItem(menu, title, enabled = false)
        }
    }

    private fun setDirection(menu: Pointer, rightToLeft: Boolean) {
        ObjC.sendVoid(menu, "setUserInterfaceLayoutDirection:", if (rightToLeft) LAYOUT_RIGHT_TO_LEFT else LAYOUT_LEFT_TO_RIGHT)
    }
}
