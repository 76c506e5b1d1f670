package com.jalterel.mobiad

import android.app.Activity
import com.jalterel.mobiad.utils.MobiAssetsUtils
import java.util.Locale

object MobiAd {
    var activity: Activity? = null
    var appKey = ""
    // The app's user fields, sent with every query and report.
    val user = HashMap<String, Any>()
    // isDev selects the staging and development endpoints.
    var isDev = false
    val language: String
        get() = Locale.getDefault().language

    /**
     * The SDK's start: an app calls it once, before any ad is loaded.
     */
    fun initialize(activity: Activity, appKey: String) {
        this.activity = activity
        this.appKey = appKey
        MobiAssetsUtils.initialize(activity)
    }
}
