/*
 * Turns the ad server's query reply into a load result for a suspended coroutine. HttpClient calls
 * onResponse or onFailure on its own thread. Each path either resumes cont with the parsed data,
 * or reports the failure to ad first and then resumes with null. A reply with code 7 gives error
 * 20007, as LoadTest checks.
 */
package com.jalterel.mobiad.reward

import com.jalterel.mobiad.commom.MobiAdError
import com.jalterel.mobiad.commom.MobiErrorCode
import com.jalterel.mobiad.utils.HttpClient
import com.jalterel.mobiad.utils.LogUtils
import com.google.gson.Gson
import com.google.gson.JsonParseException
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume
import okhttp3.Call

/**
 * Resumes cont exactly once: with the ad's config, or with null after ad.onAdLoadFailed.
 */
class QueryListener(
    private val cont: Continuation<MobiRewardAd.AdConfig?>,
    private val ad: MobiRewardAd
) : HttpClient.HttpListener {

    override fun onResponse(call: Call, body: String) {
        LogUtils.info(MobiRewardAd.TAG, "query: onResponse $body")
        val response: MobiRewardAd.AdResponse? = try {
            // Gson can't read some bodies, such as an HTML page; these become null here and so end
            // as error 20000 with no rid.
            with(ad) { Gson().fromJson<MobiRewardAd.AdResponse>(body) }
        } catch (e: JsonParseException) {
            null
        }
        val data = response?.data
        if (response == null) {
            ad.onAdLoadFailed(MobiAdError(MobiErrorCode.ResponseFail, "bad response: $body"))
        } else if (response.code != 0 || data == null) {
            ad.onAdLoadFailed(MobiAdError(MobiErrorCode.ResponseFail + response.code,
                response.message ?: "", response.rid ?: ""))
        } else {
            cont.resume(data)
            return
        }
        cont.resume(null)
    }

    override fun onFailure(call: Call, e: IOException) {
        ad.onAdLoadFailed(MobiAdError(MobiErrorCode.QueryFail, e.message.toString()))
        cont.resume(null)
    }
}
