/*
 * Sends SDK events as JSON posts to the event log and does not wait for a reply. Each call picks
 * the development or production endpoint from MobiAd.isDev at that moment.
 */
package com.jalterel.mobiad.utils

import com.jalterel.mobiad.MobiAd
import java.io.IOException
import okhttp3.Call

object AliYunReport {
    /**
     * Logs one SDK event to the event log. Returns at once, and failures are dropped.
     */
    fun report(event: String, msg: String = "") {
        LogUtils.info("AliYunReport", "report: $event $msg")
        // The body carries the app key given to MobiAd.initialize, along with the event and its
        // message.
        HttpClient.post(
            if (MobiAd.isDev)
                "https://log-dev.example/Prod/event"
            else
                "https://log.example/v1/event",
            hashMapOf("appKey" to MobiAd.appKey, "event" to event, "msg" to msg),
            object : HttpClient.HttpListener {
                override fun onResponse(call: Call, body: String) {
                }
                override fun onFailure(call: Call, e: IOException) {
                }
            }
        )
    }
}
