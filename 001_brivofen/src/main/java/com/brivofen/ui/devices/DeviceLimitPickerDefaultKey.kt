package com.brivofen.ui.devices

// Default item mapper: yields null for every item.
data object DeviceLimitPickerDefaultKey : (Any?) -> Any? {
    /**
     * Ignores its argument, so every item maps to the same null.
     */
    override fun invoke(item: Any?): Any? = null
}
