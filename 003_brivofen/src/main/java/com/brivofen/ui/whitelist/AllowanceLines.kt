/*
 * A data holder whose only logic turns the legend and caption into an ordered list of spoken
 * lines.
 */
package com.brivofen.ui.whitelist

import androidx.compose.runtime.Immutable

// Plain-text lines for the accessibility summary, so screen readers get words
// rather than the bar graphic.

@Immutable
internal data class AllowanceLines(
    val headline: String,
    val caption: List<String>,
    val legend: List<LegendItem>,
) {
    /**
     * Two legend items and an empty caption give two lines; a non-empty caption adds one last
     * comma-joined line.
     */
    fun spokenDetails(): List<String> =
        legend.map { item -> listOf(item.label, item.figure).joinToString(", ") } +
            listOfNotNull(caption.takeIf { it.isNotEmpty() }?.joinToString(", "))
}
