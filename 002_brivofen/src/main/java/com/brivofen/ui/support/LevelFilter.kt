/*
 * Pairs each log-viewer filter choice with the diagnostic level it stands for and the string
 * resource used as its label. The entries keep their declaration order when listed through the
 * enum's entries.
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

/** Which log lines the viewer shows — a severity filter. */
internal enum class LevelFilter(val level: DiagnosticLevel?, val label: StringResource) {
    /**
     * ALL is the only entry with a null level, so any code that reads level must treat null as
     * this case.
     */
    ALL(null, Res.string.support_viewer_filter_all),
    ERRORS(DiagnosticLevel.ERROR, Res.string.support_viewer_filter_errors),
    WARNINGS(DiagnosticLevel.WARNING, Res.string.support_viewer_filter_warnings),
    INFO(DiagnosticLevel.INFO, Res.string.support_viewer_filter_info),
    DEBUG(DiagnosticLevel.DEBUG, Res.string.support_viewer_filter_debug),
}
