package com.brivofen.ui.map.canvas

/**
 * Как выбрать цвет круга по свойствам точки.
 */
sealed class CircleColorRule {
    abstract fun colorFor(props: Map<String, String>): Long

    data class Constant(val argb: Long) : CircleColorRule() {
        override fun colorFor(props: Map<String, String>): Long = argb
    }

    /**
     * Выбор по значению свойства [property]. Значения, которых нет в
     * [valueToColor], и точки без этого свойства красятся в [fallback].
     */
    data class ByProperty(
        val property: String,
        val valueToColor: Map<String, Long>,
        val fallback: Long,
    ) : CircleColorRule() {
        /**
         * Values match by exact string key, so "1" and "1.0" map separately; a missing property
         * and an unmapped value both give fallback.
         */
        override fun colorFor(props: Map<String, String>): Long =
            props[property]?.let { valueToColor[it] } ?: fallback
    }
}
