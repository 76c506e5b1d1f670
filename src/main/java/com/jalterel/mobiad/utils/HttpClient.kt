package com.jalterel.mobiad.utils

import com.google.gson.Gson
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

object HttpClient {
    private const val TAG = "HttpClient"
    private val JSON = "application/json; charset=utf-8".toMediaType()

    // Every request goes through this client, so replacing it points the endpoints elsewhere.
    var client = OkHttpClient()

    /**
     * Posts data as a JSON body and returns at once. The listener gets the response text, or the
     * transport failure.
     */
    fun post(url: String, data: Map<String, Any>, listener: HttpListener) {
        LogUtils.info(TAG, "post: $url")
        val request = Request.Builder().url(url).post(Gson().toJson(data).toRequestBody(JSON)).build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                listener.onFailure(call, e)
            }

            override fun onResponse(call: Call, response: Response) {
                val body = try {
                    response.use { it.body!!.string() }
                } catch (e: IOException) {
                    listener.onFailure(call, e)
                    return
                }
                listener.onResponse(call, body)
            }
        })
    }

    interface HttpListener {
        fun onResponse(call: Call, body: String)
        fun onFailure(call: Call, e: IOException)
    }
}
