package com.brivofen.core.error

import io.ktor.client.plugins.HttpRequestTimeoutException
import io.ktor.client.plugins.ResponseException
import io.ktor.client.network.sockets.ConnectTimeoutException
import io.ktor.http.HttpHeaders
import kotlinx.coroutines.TimeoutCancellationException
import java.io.IOException
import java.io.InterruptedIOException

/**
 * Names any failure as an [AppError]. Order matters: an [AppError] passes through unchanged;
 * timeouts are checked before other I/O failures because most of them are [IOException]s too.
 */
object ErrorMapper {

    fun fromException(e: Throwable): AppError = when (e) {
        is AppError -> e
        // Ktor's request and connect timeouts, socket read timeouts (InterruptedIOException) and
        // a coroutine withTimeout that ran out.
        is HttpRequestTimeoutException,
        is ConnectTimeoutException,
        is InterruptedIOException,
        is TimeoutCancellationException -> AppError.Network.Timeout
        is IOException -> AppError.Network.NoConnection
        is ResponseException -> fromStatus(e.response.status.value, e.response.headers[HttpHeaders.RetryAfter])
        else -> AppError.Unknown(e.message ?: e.javaClass.name, e)
    }

    /**
     * A non-2xx answer that no repository mapped to a more precise case. Retry-After counts only
     * in its seconds form; a date or a missing header gives a 0 window.
     */
    private fun fromStatus(status: Int, retryAfter: String?): AppError = when (status) {
        401 -> AppError.Auth.Unauthorized
        429 -> AppError.Network.RateLimited(retryAfter?.toLongOrNull() ?: 0L)
        else -> AppError.Network.ServerError(status)
    }
}

/** Same as [ErrorMapper.fromException]. */
fun Throwable.toAppError(): AppError = ErrorMapper.fromException(this)
