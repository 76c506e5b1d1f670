/*
 * Keeps downloaded files in a folder under the app cache directory, each named by the last path
 * segment of its URL. initialize sets that folder and must run first, because every path is built
 * from it. downloadFile returns early when the file is already there. Otherwise it streams the
 * body from DownloadFileUtils into the file and calls finish only on success.
 */
package com.jalterel.mobiad.utils

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object MobiAssetsUtils {
    private const val TAG = "MobiAssetsUtils"
    /**
     * Stays null until initialize runs, and until then getCachePath has no real folder to build
     * on.
     */
    private var mobiDir: File? = null

    fun initialize(context: Context) {
        mobiDir = context.cacheDir.resolve("mobi-ad")
        mobiDir?.run {
            if (!exists()) {
                mkdirs()
            }
        }
    }

    suspend fun downloadFile(
        url: String,
        finish: ((file: File) -> Unit)? = null
    ): Boolean {
        LogUtils.info(TAG, "downloadFile: $url")
        val fileName = toFileName(url)
        val file = File(getCachePath(fileName))
        // Any existing file counts as a hit, with no check of size or freshness.
        if (file.exists()) {
            LogUtils.info(TAG, "downloadFile: file exists $fileName")
            finish?.invoke(file)
            return true
        }
        LogUtils.info(TAG, "downloadFile: start download $url")
        val body = DownloadFileUtils.downloadFile(
            url
        )
        if (body == null) {
            LogUtils.info(TAG, "downloadFile: download Fail! $url")
            AliYunReport.report("fail_download_file", url)
            // A failed download returns false without calling finish.
            return false
        }
        // Streams the body straight into the cache file. use closes both streams, also on error,
        // and a broken copy is deleted so that no partial file counts as cached.
        try {
            body.byteStream().use { input ->
                FileOutputStream(file).use {
                    input.copyTo(it)
                }
            }
        } catch (e: IOException) {
            file.delete()
            throw e
        }
        LogUtils.info(TAG, "downloadFile: download finish $fileName")
        finish?.invoke(file)
        return true
    }

    fun getCache(url: String): File {
        val fileName = toFileName(url)
        return File(getCachePath(fileName))
    }

    fun hasCache(url: String): Boolean {
        return getCache(url).exists()
    }

    fun getCachePath(fileName: String): String {
        return "${mobiDir?.path}/${fileName}"
    }

    /**
     * For example, a/b/v1.mp4 gives v1.mp4. A URL with no slash is kept whole because lastIndexOf
     * gives -1. Different URLs that end in the same segment share one file.
     */
    fun toFileName(url: String): String {
        return url.substring(url.lastIndexOf("/") + 1)
    }

}
