package com.brivofen.ui.multihop.components

/** Key lambda of the indexed country list: applies the key block to an index and its item. */
internal class MultiHopItemKey(
    private val key: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any? = key(index, items[index])
}
