/*
 * Each chip pairs the diagnostic level it stands for with the string resource used as its label;
 * only ALL carries no level.
 */
package com.brivofen.ui.support

import com.brivofen.data.diagnostics.DiagnosticLevel
import com.brivofen.ui.resources.Res
import com.brivofen.ui.resources.support_viewer_filter_all
import com.brivofen.ui.resources.support_viewer_filter_debug
import com.brivofen.ui.resources.support_viewer_filter_errors
import com.brivofen.ui.resources.support_viewer_filter_info
import com.brivofen.ui.resources.support_viewer_filter_warnings
import org.jetbrains.compose.resources.StringResource

/** The filter chips offered by the log viewer. */
internal enum class LevelFilter(val level: DiagnosticLevel?, val label: StringResource) {
    /**
     * A null level ties ALL to no single DiagnosticLevel, unlike the other four chips, which each
     * name exactly one level.
     */
    ALL(null, Res.string.support_viewer_filter_all),
    ERRORS(DiagnosticLevel.ERROR, Res.string.support_viewer_filter_errors),
    WARNINGS(DiagnosticLevel.WARNING, Res.string.support_viewer_filter_warnings),
    INFO(DiagnosticLevel.INFO, Res.string.support_viewer_filter_info),
    DEBUG(DiagnosticLevel.DEBUG, Res.string.support_viewer_filter_debug),
}
