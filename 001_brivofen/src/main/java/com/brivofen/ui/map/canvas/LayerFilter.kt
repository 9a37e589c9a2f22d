/*
 * Tests a feature's string properties against a layer filter, where All passes everything, Equals
 * compares one property with a value and In checks it against a set.
 */
package com.brivofen.ui.map.canvas

sealed class LayerFilter {
    data object All : LayerFilter() { override fun matches(props: Map<String, String>) = true }
    data class Equals(val property: String, val value: String) : LayerFilter() {
        override fun matches(props: Map<String, String>) = props[property] == value
    }
    data class In(val property: String, val values: Set<String>) : LayerFilter() {
        /**
         * A feature without the property never matches.
         */
        override fun matches(props: Map<String, String>) = props[property]?.let { it in values } ?: false
    }
    abstract fun matches(props: Map<String, String>): Boolean
}
