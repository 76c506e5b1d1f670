/*
 * Writes SDK messages to the Android log at info level under the given tag.
 */
package com.jalterel.mobiad.utils

import android.util.Log

object LogUtils {
    fun info(tag: String, msg: String) {
        Log.i(tag, msg)
    }
}
