package com.brivofen.ui.platform.macos

import com.sun.jna.Pointer

/** Kotlin helpers for common Objective-C Foundation idioms. */
internal object Foundation {
    /**
     * stringWithUTF8String: reads a C string, so the bytes need a trailing NUL terminator.
     */
    private const val NUL = '\u0000'

    /** Objective-C `@"..."`. Messages return autoreleased objects owned by the current pool. */
    fun string(value: String): Pointer =
        ObjC.send(ObjC.classNamed("NSString"), "stringWithUTF8String:", (value + NUL).toByteArray()) ?: error("NSString refused a UTF-8 string")

    /** Objective-C `[NSData dataWithBytes:length:]`, which copies the caller's bytes. */
    fun data(bytes: ByteArray): Pointer =
        ObjC.send(ObjC.classNamed("NSData"), "dataWithBytes:length:", bytes, bytes.size.toLong())
            ?: error("NSData could not copy ${bytes.size} bytes")

    /** Objective-C `[[Class alloc] init]`. */
    fun newInstance(cls: Pointer): Pointer =
        ObjC.send(alloc(cls), "init") ?: error("init returned nil")

    fun alloc(cls: Pointer): Pointer =
        ObjC.send(cls, "alloc") ?: error("alloc returned nil")

    /** Objective-C `@autoreleasepool { … }`; the pool is balanced even on failure. */
    fun <T> autoreleasing(block: () -> T): T {
        // If no pool is created, the block still runs and nothing is drained.
        val pool = ObjC.send(ObjC.classNamed("NSAutoreleasePool"), "new")
        try {
            return block()
        } finally {
            // Objects autoreleased inside the block are released here, so returned pointers must
            // be retained to outlive it.
            pool?.let { ObjC.sendVoid(it, "drain") }
        }
    }
}
