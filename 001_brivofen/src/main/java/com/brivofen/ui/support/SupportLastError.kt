package com.brivofen.ui.support

import com.brivofen.core.error.AppError

/** The most recent error for support reports: the structured [AppError], if any, and its
 *  rendered [message]. */
data class SupportLastError(
    val timeMillis: Long,
    val appError: AppError?,
    val message: String,
)
