/*
 * Downloads a URL with OkHttp inside a coroutine and reports read progress while the caller
 * consumes the body. downloadFile adds a network interceptor that swaps each response body for a
 * ProgressResponseBody, then enqueues the call and suspends until OkHttp calls back. Progress is
 * reported only as the returned body is read, so onUpdate runs on whatever thread reads the body,
 * after downloadFile has returned.
 */
package com.jalterel.mobiad.utils

import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Source
import okio.buffer

object DownloadFileUtils {
    private val TAG = DownloadFileUtils::class.java.simpleName
    /**
     * Suspends until the call ends. Returns null on transport failure or an unsuccessful status,
     * otherwise the response body, which the caller must read and close.
     */
    suspend fun downloadFile(
        url: String,
        httpClient: OkHttpClient.Builder = OkHttpClient.Builder(),
        onUpdate: (bytesRead: Long, contentLength: Long, done: Boolean) -> Unit = { bytesRead, contentLength, done ->
            LogUtils.info(
                TAG, "downloadFile: bytesRead: ${bytesRead}, contentLength: $contentLength, done: $done "
            )
        }
    ): ResponseBody? {
        LogUtils.info(TAG, "downloadFile: begin")
        val request = Request.Builder().url(url).build()
        // Wraps each response body so that read progress is reported to onUpdate
        val client = httpClient.addNetworkInterceptor { chain ->
            val originalResponse = chain.proceed(chain.request())
            LogUtils.info(TAG, "downloadFile: new response")
            // Only the body is replaced, and newBuilder keeps the status and headers of the
            // original response.
            originalResponse.newBuilder().body(
                ProgressResponseBody(
                    originalResponse.body!!,
                    object : ProgressResponseBody.ProgressListener {
                        override fun update(bytesRead: Long, contentLength: Long, done: Boolean) {
                            onUpdate.invoke(bytesRead, contentLength, done)
                        }
                    }
                )
            ).build()
        }.build()
        LogUtils.info(TAG, "downloadFile: enqueue")
        // suspendCoroutine turns the enqueued callback into a suspend result. Each callback path
        // resumes exactly once, with a body or with null.
        return suspendCoroutine { continuation ->
            client.newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    // Transport errors such as timeouts end here and are reported before null is
                    // returned.
                    AliYunReport.report("fail_download", e.toString())
                    continuation.resume(null)
                }
                override fun onResponse(call: Call, response: Response) {
                    LogUtils.info(TAG, "downloadFile: onResponse")
                    // Resumes with the body of a successful response. Another status is a failed
                    // download, so its body is closed unread and null is returned.
                    if (response.isSuccessful) {
                        continuation.resume(response.body)
                    } else {
                        response.close()
                        continuation.resume(null)
                    }
                    LogUtils.info(TAG, "downloadFile: onResponse finish")
                }
            })
        }
    }
    /**
     * Passes type and length through from the wrapped body and counts bytes as they move through
     * source(), reporting the running total to progressListener.
     */
    class ProgressResponseBody(
        private val responseBody: ResponseBody,
        private val progressListener: ProgressListener
    ) : ResponseBody() {
        /**
         * Created lazily and then kept, so repeated source() calls share one buffer and one byte
         * counter instead of starting the count again.
         */
        private var bufferedSource: BufferedSource? = null

        override fun contentType() = responseBody.contentType()
        override fun contentLength() = responseBody.contentLength()
        override fun source(): BufferedSource {
            if (bufferedSource == null) {
                bufferedSource = source(responseBody.source()).buffer()
            }
            return bufferedSource!!
        }

        private fun source(source: Source): Source {
            return object : ForwardingSource(source) {
                /**
                 * Total bytes read so far through this source. It only grows and is never reset.
                 */
                var totalBytesRead = 0L
                override fun read(sink: Buffer, byteCount: Long): Long {
                    val bytesRead = super.read(sink, byteCount)
                    // End of stream returns -1, which adds nothing. For example, reads of 8192,
                    // 8192 and then -1 report 8192, 16384 and 16384, with done true only on the
                    // last.
                    totalBytesRead += if (bytesRead != -1L) bytesRead else 0
                    // contentLength is -1 when the length is unknown, so a listener cannot always
                    // work out a percentage.
                    progressListener.update(totalBytesRead, contentLength(), bytesRead == -1L)
                    return bytesRead
                }
            }
        }

        interface ProgressListener {
            fun update(bytesRead: Long, contentLength: Long, done: Boolean)
        }
    }
}
