package com.brivofen.ui.multihop.components

/** Content-type lambda of the indexed country list; every item shares the same (null) type. */
internal class MultiHopItemContentType(
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // This read only bounds-checks the index; every row shares the null type.
        items[index]
        return null
    }
}
