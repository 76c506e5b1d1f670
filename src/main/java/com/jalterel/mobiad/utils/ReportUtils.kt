/*
 * Sends named events to a report endpoint without blocking the caller. report launches a
 * GlobalScope coroutine that posts the app key, the event and the user map through HttpClient,
 * choosing the endpoint by MobiAd.isDev.
 */
package com.jalterel.mobiad.utils

import com.jalterel.mobiad.MobiAd
import java.io.IOException
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import okhttp3.Call

object ReportUtils {
    fun report(event: String?) {
        GlobalScope.launch {
            try {
                // A null event still launches the coroutine but sends nothing.
                event?.let {
                    LogUtils.info("report", "onResponse: 上报 ${event}")
                    val user = MobiAd.user
                    // The "new" entry is removed from the user map before it is posted.
                    user.remove("new")
                    HttpClient.post(
                        if (MobiAd.isDev)
                            "https://report-dev.example/Prod/report"
                        else
                            "https://report.example/v1/report",
                        hashMapOf("appKey" to MobiAd.appKey, "event" to event, "user" to user),
                        object : HttpClient.HttpListener {
                            override fun onResponse(call: Call, body: String) {
                                LogUtils.info("report", "onResponse: 上报成功 ${event}  $body")
                            }
                            override fun onFailure(call: Call, e: IOException) {
                            }
                        }
                    )
                }
            } catch (e: Exception) {
            }
        }
    }

}
