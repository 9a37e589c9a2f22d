package com.brivofen.ui.support

/**
 * A saved support report together with its rendered text.
 *
 * @property file The file the report was written to.
 * @property text The report text.
 * @property sizeBytes The size of the report, in bytes.
 */
data class SupportReportFile(
    val file: SupportFile,
    val text: String,
    val sizeBytes: Int,
)
