package com.brivofen.ui.platform.tunnel

/** Exit code and standard output of one command-line invocation. */
data class MacCliResult(val exitCode: Int, val stdout: String) {
    /**
     * Only exit code 0 counts as success; stdout is not inspected.
     */
    val ok: Boolean get() = exitCode == 0
}
