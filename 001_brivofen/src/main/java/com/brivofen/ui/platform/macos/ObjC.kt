package com.brivofen.ui.platform.macos

import com.sun.jna.Callback
import com.sun.jna.Function
import com.sun.jna.NativeLibrary
import com.sun.jna.Pointer
import java.util.concurrent.ConcurrentHashMap

/**
 * Plain Objective-C messaging through `objc_msgSend`, with no third-party binding
 * library.
 *
 * The [Callback] objects passed to [registerClass] must stay strongly referenced,
 * because the runtime keeps only the native trampoline.
 */
object ObjC {

    /**
     * Lazy, so the runtime library is loaded only on first use.
     */
    private val runtime: NativeLibrary by lazy { NativeLibrary.getInstance("objc") }

    private val messageSend: Function by lazy { runtime.getFunction("objc_msgSend") }

    /**
     * Cache of registered selectors. If two threads register the same name at once, the runtime
     * returns the same selector both times.
     */
    private val selectors = ConcurrentHashMap<String, Pointer>()

    fun classNamed(name: String): Pointer =
        checkNotNull(runtime.getFunction("objc_getClass").invokePointer(arrayOf(name))) {
            "Missing Objective-C class: $name"
        }

    /** Registered selectors are process-lifetime objects and never released. */
    fun selector(name: String): Pointer = selectors.getOrPut(name) {
        checkNotNull(runtime.getFunction("sel_registerName").invokePointer(arrayOf(name))) {
            "Cannot register selector $name"
        }
    }

    /**
     * Every send variant uses the same objc_msgSend entry; only the JNA return type differs.
     */
    fun send(receiver: Pointer, selector: String, vararg arguments: Any?): Pointer? =
        messageSend.invokePointer(message(receiver, selector, arguments))

    fun sendVoid(receiver: Pointer, selector: String, vararg arguments: Any?) {
        messageSend.invokeVoid(message(receiver, selector, arguments))
    }

    fun sendLong(receiver: Pointer, selector: String, vararg arguments: Any?): Long =
        messageSend.invokeLong(message(receiver, selector, arguments))

    /** AppKit's `BOOL` is a single byte, so the result is read as a byte. */
    fun sendBoolean(receiver: Pointer, selector: String, vararg arguments: Any?): Boolean =
        (messageSend.invoke(java.lang.Byte::class.java, message(receiver, selector, arguments)) as Byte).toInt() != 0

    fun respondsTo(receiver: Pointer, selector: String): Boolean =
        sendBoolean(receiver, "respondsToSelector:", selector(selector))

    /** Adds [methods] to a runtime-defined subclass of [superclass] and registers it. */
    fun registerClass(name: String, superclass: String, methods: List<Method>): Pointer {
        // objc_allocateClassPair returns null when the class already exists.
        val allocate = runtime.getFunction("objc_allocateClassPair")
        // The trailing 0 is the count of extra bytes allocated for the class.
        val created = allocate.invokePointer(arrayOf(classNamed(superclass), name, 0L))
            ?: return classNamed(name)
        for (method in methods) {
            val added = runtime.getFunction("class_addMethod").invokeInt(
                arrayOf(created, selector(method.selector), method.implementation, method.types),
            ) != 0
            // class_addMethod returns false when the class already has the selector.
            check(added) { "class_addMethod refused ${method.selector}" }
        }
        // Methods must be added before registration, so this call comes last.
        runtime.getFunction("objc_registerClassPair").invokeVoid(arrayOf(created))
        return created
    }

    private fun message(receiver: Pointer, selector: String, arguments: Array<out Any?>): Array<Any?> =
        arrayOfNulls<Any?>(arguments.size + 2).also { args ->
            args[0] = receiver
            // objc_msgSend takes the receiver first and the selector second, then the method's own
            // arguments.
            args[1] = selector(selector)
            arguments.forEachIndexed { index, argument ->
                // Boolean arguments are passed as the integers 1 and 0.
                args[index + 2] = if (argument is Boolean) {
                    // Converted here because JNA would not pass a Kotlin Boolean as the one-byte
                    // BOOL the method expects.
                    if (argument) 1 else 0
                } else {
                    argument
                }
            }
        }

    class Method(
        val selector: String,
        val implementation: Callback,
        /** Objective-C type encoding, e.g. `"v@:@"` for a void instance method with one argument. */
        val types: String,
    )
}
