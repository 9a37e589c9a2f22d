package com.brivofen.ui.devices

// Maps a list index to the key of the item at that position.
class DeviceLimitPickerKeyAt(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when index is outside items; key receives the raw item.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
