package com.brivofen.ui.platform.update

import com.brivofen.ui.platform.tunnel.AppTrafficProxySelector
import com.brivofen.ui.util.UiLog
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

/**
 * The HTTP client for the updater. The client routes through
 * [AppTrafficProxySelector] and follows redirects, including those
 * between HTTP and HTTPS.
 */
internal object UpdateHttp {
    // Built lazily on first use; both callers derive their own client from it.
    internal val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .proxySelector(AppTrafficProxySelector)
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    /**
     * Fetches the update metadata at [url].
     *
     * @return bytes or null: no connectivity, HTTP error, an HTML body or an
     *   oversize body.
     */
    suspend fun metadata(url: String): ByteArray? = withContext(Dispatchers.IO) {
        // newBuilder shares the base client's pool and proxy selector; only the timeouts differ.
        val call = client.newBuilder()
            // A whole-call deadline bounds the wait, including a server that
            // stalls after the headers.
            .callTimeout(METADATA_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
            .newCall(Request.Builder().url(url).build())
        cancelWithCoroutine(call::cancel) {
            try {
                call.execute().use { response -> readMetadata(response) }
            } catch (e: IOException) {
                UiLog.w("UpdateHttp: $url unreachable (${e.message})")
                null
            }
        }
    }

    /** The metadata body, or null for an HTTP error, an HTML body or an oversize body. */
    internal fun readMetadata(response: Response): ByteArray? {
        if (!response.isSuccessful) return null
        // A missing header becomes empty and counts as non-HTML.
        val type = response.header(CONTENT_TYPE_HEADER).orEmpty()
        // startsWith also matches parameters such as "text/html; charset=utf-8".
        if (type.startsWith(HTML_CONTENT_TYPE, ignoreCase = true)) {
            UiLog.w(
                "UpdateHttp: an HTML body where the update metadata should be " +
                    "— the check is being intercepted"
            )
            return null
        }
        response.body.run {
            // One byte past the limit is read so that an oversize body
            // without a declared length is detected too.
            if (contentLength() > MAX_METADATA_BYTES) return null
            // contentLength() is -1 when the length is unknown, so the check above passes; reading
            // at most 262,145 bytes and keeping only results of 262,144 or fewer catches such a
            // body.
            return byteStream().readNBytes(MAX_METADATA_BYTES.toInt() + 1)
                .takeIf { it.size <= MAX_METADATA_BYTES }
        }
    }

    /**
     * The distribution: it is streamed into [target], not collected in
     * memory, and at every reported increment of at least one percent
     * [onProgress] gets the share downloaded so far.
     *
     * Cancellation is cooperative: the copy cycle checks it at each block's
     * boundary, and cancelling the job cancels the call.
     *
     * @return the SHA-256 digest of the file or null: no connectivity,
     *   HTTP error, length mismatch or a failed read or write.
     */
    suspend fun download(
        url: String,
        target: java.io.File,
        expectedSize: Long,
        onProgress: (Float) -> Unit,
    ): ByteArray? = withContext(Dispatchers.IO) {
        val call = client.newBuilder()
            // A whole-call deadline would cut off a download longer than it.
            .callTimeout(NO_CALL_TIMEOUT, TimeUnit.MILLISECONDS)
            .connectTimeout(DOWNLOAD_CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(DOWNLOAD_READ_TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .build()
            .newCall(Request.Builder().url(url).build())
        cancelWithCoroutine(call::cancel) {
            try {
                call.execute().use { response ->
                    if (!response.isSuccessful) return@cancelWithCoroutine null
                    response.body.byteStream()
                        .streamToFile(target, expectedSize, onProgress)
                }
            } catch (e: IOException) {
                UiLog.w("UpdateHttp: download of $url failed (${e.message})")
                null
            }
        }
    }

    /**
     * Copies the stream into [target] while hashing it. Both streams get
     * closed on every path.
     *
     * @return the digest, or null when the length differs from [expectedSize].
     */
    internal suspend fun InputStream.streamToFile(
        target: java.io.File,
        expectedSize: Long,
        onProgress: (Float) -> Unit,
    ): ByteArray? {
        val digest = MessageDigest.getInstance(DIGEST_ALGORITHM)
        // An IOException from either stream propagates to the caller's catch after both streams
        // are closed.
        val written = use { input ->
            target.outputStream().buffered(BUFFER_BYTES).use { output ->
                copyHashing(input, output, digest, expectedSize, onProgress)
            }
        }
        // A short stream or OVERSIZE both end here as null; the digest is only produced when the
        // length matches exactly.
        return if (written == expectedSize) digest.digest() else null
    }

    /**
     * The copy cycle with its three stops: the coroutine was cancelled, the
     * stream ended (read == -1), or the written bytes outgrew
     * [expectedSize], in which case [OVERSIZE] is returned.
     */
    private suspend fun copyHashing(
        input: InputStream,
        output: OutputStream,
        digest: MessageDigest,
        expectedSize: Long,
        onProgress: (Float) -> Unit,
    ): Long {
        val buffer = ByteArray(BUFFER_BYTES)
        var written = 0L
        // Nothing reported yet.
        var lastReported = NO_PERCENT_REPORTED
        while (true) {
            // Cooperative cancellation point between blocks.
            currentCoroutineContext().ensureActive()
            val read = input.read(buffer)
            if (read < 0) break
            written += read
            if (written > expectedSize) {
                UiLog.w(
                    "UpdateHttp: the download is longer than the manifest declares — abandoned"
                )
                // OVERSIZE is -1, which cannot equal a non-negative expectedSize, so streamToFile
                // turns it into null.
                return OVERSIZE
            }
            // The size check comes first, so a block that overruns the limit is neither hashed nor
            // written.
            digest.update(buffer, 0, read)
            output.write(buffer, 0, read)
            lastReported = reportProgress(written, expectedSize, lastReported, onProgress)
        }
        return written
    }

    /** Calls [onProgress] only when the percent moved — not on every block. */
    private fun reportProgress(
        written: Long,
        expected: Long,
        lastReported: Int,
        onProgress: (Float) -> Unit,
    ): Int {
        // Without a positive expected size no progress is reported.
        val percent = if (expected > 0) (written * PERCENT / expected).toInt() else lastReported
        // The callback gets a fraction, not a percent: expected 1,000,000 and written 65,536 give
        // percent 6 and report 0.065536. With expected <= 0 the percent stays unchanged, so there
        // is no call and no division.
        if (percent != lastReported) onProgress(written.toFloat() / expected)
        return percent
    }

    /**
     * Runs [block]; if the caller's job fails or starts cancelling meanwhile,
     * [cancel] is called at once, which lets a blocking call be
     * interrupted. The handler is removed once [block] returns.
     */
    @OptIn(InternalCoroutinesApi::class)
    internal suspend fun <T> cancelWithCoroutine(cancel: () -> Unit, block: suspend () -> T): T {
        val job = currentCoroutineContext()[Job]
        // Normal completion passes a null cause, so only failure or cancellation calls cancel;
        // without a Job in the context, nothing is registered.
        val handle = job?.invokeOnCompletion(onCancelling = true) { if (it != null) cancel() }
        return try {
            block()
        } finally {
            // Removes the handler so a later cancellation of the caller's job no longer reaches
            // this call.
            handle?.dispose()
        }
    }

    // No whole-call deadline for downloads.
    private const val NO_CALL_TIMEOUT = 0L
    private const val DOWNLOAD_CONNECT_TIMEOUT_SECONDS = 15L

    // Ends a download whose server stalls mid-body.
    private const val DOWNLOAD_READ_TIMEOUT_SECONDS = 60L

    // Whole-call deadline for a metadata request.
    private const val METADATA_TIMEOUT_SECONDS = 8L

    // Upper bound on a metadata body.
    private const val MAX_METADATA_BYTES = 256L * 1024

    private const val CONTENT_TYPE_HEADER = "Content-Type"
    private const val HTML_CONTENT_TYPE = "text/html"

    // The distribution is copied by blocks of this size.
    private const val BUFFER_BYTES = 64 * 1024

    // Progress is reported once per percent.
    private const val PERCENT = 100L
    private const val NO_PERCENT_REPORTED = -1

    // Returned by the copy when the stream outgrows the expected size.
    private const val OVERSIZE = -1L

    private const val DIGEST_ALGORITHM = "SHA-256"
}
