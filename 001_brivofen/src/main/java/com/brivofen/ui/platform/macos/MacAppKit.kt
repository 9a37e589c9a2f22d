package com.brivofen.ui.platform.macos

import com.sun.jna.Pointer
import com.brivofen.ui.util.UiLog
import com.brivofen.util.DesktopOs
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * AppKit access for the tray, reached through a single Objective-C bridge class registered
 * through the JNA [ObjC] layer.
 *
 * Every AppKit mutation goes through [post], which enqueues a block and fires one
 * `performSelectorOnMainThread:` on the bridge.
 *
 * Every block the runtime invokes is wrapped in its own autorelease pool.
 */
object MacAppKit {
    /** Selector that menu items send when they are chosen. */
    const val MENU_ITEM_SELECTOR = "vaultvpnMenuItemChosen:"

    /** Key path whose changes are reported as visibility changes. */
    const val VISIBLE_KEY_PATH = "visible"

    private const val CLASS_NAME = "VaultBrivoFenKitBridge"
    private const val PERFORM_SELECTOR = "vaultvpnPerform:"
    private const val MENU_NEEDS_UPDATE_SELECTOR = "menuNeedsUpdate:"
    private const val OBSERVE_SELECTOR = "observeValueForKeyPath:ofObject:change:context:"

    /**
     * Objective-C type encoding for a void method taking self, _cmd and one object.
     */
    private const val OBJECT_ARGUMENT_TYPES = "v@:@"
    /**
     * Void return with self, _cmd, three objects and a raw void pointer for the context.
     */
    private const val OBSERVE_TYPES = "v@:@@@^v"

    /** Pending main-thread work. Drained in order by [drain]. */
    private val queue = ConcurrentLinkedQueue<() -> Unit>()

    /** Receives the bridge's menu and key-value-observing callbacks. */
    interface Delegate {
        /** A menu item was chosen. */
        fun menuItemChosen(item: Pointer)

        /** [menu] is about to open. */
        fun menuNeedsUpdate(menu: Pointer)

        /** An observed object's `visible` changed. */
        fun statusItemVisibilityChanged(statusItem: Pointer)
    }

    /**
     * Set from any thread but read on the main thread inside the callbacks.
     */
    @Volatile
    var delegate: Delegate? = null

    // C trampolines, retained here and for the runtime's lifetime so the native side can never
    // hold a dangling pointer.
    private val performImplementation =
        object : ObjCMethod1 {
            override fun invoke(self: Pointer?, selector: Pointer?, argument: Pointer?) {
                // The argument is always null from post and is ignored. Only the queue carries
                // work.
                drain()
            }
        }

    private val menuItemImplementation =
        object : ObjCMethod1 {
            override fun invoke(self: Pointer?, selector: Pointer?, item: Pointer?) {
                item?.let {
                    guarded("menu action") { delegate?.menuItemChosen(it) }
                }
            }
        }

    private val menuNeedsUpdateImplementation =
        object : ObjCMethod1 {
            override fun invoke(self: Pointer?, selector: Pointer?, menu: Pointer?) {
                menu?.let {
                    guarded("menu update") { delegate?.menuNeedsUpdate(it) }
                }
            }
        }

    private val observerImplementation =
        object : ObjCKeyValueObserver {
            override fun invoke(
                self: Pointer?,
                selector: Pointer?,
                keyPath: Pointer?,
                observed: Pointer?,
                change: Pointer?,
                context: Pointer?,
            ) {
                // keyPath, change and context are not read. Every observation this bridge receives
                // is reported as a visibility change.
                observed?.let {
                    guarded("visibility change") { delegate?.statusItemVisibilityChanged(it) }
                }
            }
        }

    /** An instance of the bridge class, which is registered and created on first use. */
    val bridge: Pointer by lazy {
        // The pool releases temporaries autoreleased during registration. If initialisation
        // throws, lazy retries it on the next access to bridge.
        Foundation.autoreleasing {
            val objc = ObjC
            val methods =
                arrayOf(
                    ObjC.Method(PERFORM_SELECTOR, performImplementation, OBJECT_ARGUMENT_TYPES),
                    ObjC.Method(
                        MENU_ITEM_SELECTOR,
                        menuItemImplementation,
                        OBJECT_ARGUMENT_TYPES,
                    ),
                    ObjC.Method(
                        MENU_NEEDS_UPDATE_SELECTOR,
                        menuNeedsUpdateImplementation,
                        OBJECT_ARGUMENT_TYPES,
                    ),
                    ObjC.Method(OBSERVE_SELECTOR, observerImplementation, OBSERVE_TYPES),
                )
            val cls =
                objc.registerClass(
                    name = CLASS_NAME,
                    superclass = "NSObject",
                    methods = methods.toList(),
                )
            Foundation.newInstance(cls)
        }
    }

    /** Whether the host is macOS and the bridge could be created. */
    val isAvailable: Boolean by lazy {
        // Short-circuits so the bridge, and the native runtime, are never touched off macOS. The
        // result is cached, so a failure is logged once.
        DesktopOs.isMac() &&
            runCatching { bridge }
                .onFailure { UiLog.e(it, "MacAppKit: the Objective-C bridge is unavailable") }
                .isSuccess
    }

    /**
     * Run [block] on the AppKit main thread.
     *
     * The block executes inside its own autorelease pool. `performSelectorOnMainThread:` is only
     * used to get *onto* the main thread – the closure itself never crosses the bridge.
     */
    fun post(block: () -> Unit) {
        // The block must be queued before the perform is sent, so that the drain it triggers is
        // sure to find it.
        queue.add(block)
        Foundation.autoreleasing {
            ObjC.sendVoid(
                bridge,
                "performSelectorOnMainThread:withObject:waitUntilDone:",
                ObjC.selector(PERFORM_SELECTOR),
                null,
                false,
            )
        }
    }

    /** Bring this application – and therefore its window – to the foreground. */
    fun activateApp(userInitiated: Boolean = true) {
        if (!isAvailable) return
        // Starts AWT before any block can touch the shared application, so AWT creates it first.
        ensureAwtOwnsNSApp()
        post { activateNow(userInitiated) }
    }

    /** Activates the shared application right away, on the calling thread. */
    fun activateNow(userInitiated: Boolean = true) {
        val app = sharedApplication()
        // Prefer `activate` where the runtime has it, else fall back to the older selector.
        if (ObjC.respondsTo(app, "activate")) {
            ObjC.sendVoid(app, "activate")
        } else {
            // userInitiated only has an effect on this older path.
            ObjC.sendVoid(app, "activateIgnoringOtherApps:", userInitiated)
        }
    }

    /**
     * Ask the whole application to terminate, on the AppKit main thread.
     *
     * Returns whether AppKit was reachable.
     */
    fun terminateApp(): Boolean {
        if (!isAvailable) return false
        ensureAwtOwnsNSApp()
        post {
            // The argument is the sender.
            ObjC.sendVoid(sharedApplication(), "terminate:", null)
        }
        // true means the request was queued. waitUntilDone is false, so termination has not
        // happened yet.
        return true
    }

    private fun sharedApplication(): Pointer {
        val cls = ObjC.classNamed("NSApplication")
        // Fails rather than sending to a null application.
        return ObjC.send(cls, "sharedApplication") ?: error("No NSApplication")
    }

    /** Finish AWT's own startup so `NSApp` exists and is owned by AWT rather than by us. */
    private fun ensureAwtOwnsNSApp() {
        if (!java.awt.GraphicsEnvironment.isHeadless()) {
            java.awt.Toolkit.getDefaultToolkit()
        }
    }

    /** Drain every block currently queued, each in its own pool. */
    private fun drain() {
        // A single perform empties the whole queue, so blocks from several posts may run in one
        // drain. Later performs then find the queue empty and return at once.
        while (true) {
            val block = queue.poll() ?: return
            // A block that throws must not take the main run loop – and with it every later
            // event on it – down with it.
            runCatching { Foundation.autoreleasing { block() } }
                .onFailure { UiLog.e(it, "MacAppKit: main-thread block failed") }
        }
    }

    /** Runs [block] in its own autorelease pool, logging a failure instead of rethrowing it. */
    private inline fun guarded(what: String, crossinline block: () -> Unit) {
        // Callbacks arrive from native code, so a Kotlin exception is logged here rather than left
        // to unwind through the runtime's frames.
        runCatching { Foundation.autoreleasing { block() } }
            .onFailure { UiLog.e(it, "MacAppKit: $what failed") }
    }
}
