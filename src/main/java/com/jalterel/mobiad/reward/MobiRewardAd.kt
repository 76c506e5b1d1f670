/*
 * Loads and shows one rewarded ad for a placement. load() posts a query with app, user and device
 * data, then downloads the video and image in parallel coroutines, and only when both succeed does
 * it mark the ad ready and tell the listener. showAd() passes the current AdConfig to MobiAdView
 * as a parcelable extra and stores this instance in the shared curAd. The on* callbacks forward
 * events to the listener and fire report targets taken from the config. Load failures, display
 * failures and hiding each lead back to load(), so the placement refills itself, and the nested
 * classes form the parcelable config tree.
 */
package com.jalterel.mobiad.reward

import android.content.Intent
import android.os.Build
import android.os.Parcel
import android.os.Parcelable
import android.provider.Settings
import com.jalterel.mobiad.MobiAd
import com.jalterel.mobiad.activity.MobiAdView
import com.jalterel.mobiad.commom.MobiAdError
import com.jalterel.mobiad.commom.MobiErrorCode
import com.jalterel.mobiad.utils.AliYunReport
import com.jalterel.mobiad.utils.HttpClient
import com.jalterel.mobiad.utils.LogUtils
import com.jalterel.mobiad.utils.ReportUtils
import com.google.gson.Gson
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

class MobiRewardAd(private val placementId:String) {

    /**
     * Replaced by each successful query; showAd hands the current value to the view, and the page
     * callbacks read report targets from it at the time they run.
     */
    var adConfig: AdConfig?=null
    private var listener: MobiRewardAdListener? = null

    /**
     * True only after both assets downloaded; showAd clears it so one loaded ad is shown once.
     */
    private var _ready = false

    // The getter reports the loaded state; the setter only stores the backing field.
    var isReady: Boolean = false
        get() = _ready

    fun setListener(listener: MobiRewardAdListener) {
        this.listener = listener
    }

    /**
     * Returns at once if an ad is ready or a load is running; otherwise the whole
     * query-and-download sequence runs on GlobalScope, so this returns before loading ends and
     * results arrive through the listener.
     */
    fun load() {
        if (isReady) {
            return
        }
        if (_load) {
            return
        }
        // Set before launching so calls in the meantime are ignored; each path through the
        // coroutine below sets it back to false.
        _load = true

        AliYunReport.report("load_start")

        GlobalScope.launch {
            try {
                _ready=false

                // query() suspends until the HTTP callback resumes it; a null config ends the load
                // quietly, with no listener call and no retry.
                adConfig = query()
                if (adConfig == null) {
                    _load = false
                    return@launch
                }
                LogUtils.info(TAG, "load: download")
                // Both downloads run at the same time, and each Deferred yields whether its asset
                // was saved.
                val video = GlobalScope.async {
                    loadVideo(this@MobiRewardAd)
                }
                val image = GlobalScope.async {
                    loadImage(this@MobiRewardAd)
                }

                LogUtils.info(TAG, "load: start await")
                // With &&, a failed video skips awaiting the image here, but the failure branch
                // awaits both.
                if (video.await() && image.await()) {
                    _ready = true
                    AliYunReport.report("load_finish")

                    listener?.onAdLoaded(placementId)
                } else {
                    LogUtils.info(TAG, "load:await fail!")
                    // Error code: 30000 plus 1 if the video failed and 2 if the image failed
                    onAdLoadFailed(MobiAdError(MobiErrorCode.DownloadFail + (if (video.await()) 0 else 1) + (if (image.await()) 0 else 2),
                    "save assets fail video:"+video.await()+" image:"+image.await()))

                    // A completed Deferred returns its stored result on every await, so these
                    // repeated calls do not download again.
                    AliYunReport.report("fail_load_download", "video:"+video.await()+" image:"+image.await()+"\"")
                }
            } catch (e: Exception) {
                // Exceptions here, such as a download broken off, are reported and fail the load,
                // which tells the listener and schedules the retry.
                AliYunReport.report("fail_load", e.message.toString())
                onAdLoadFailed(MobiAdError(MobiErrorCode.DownloadFail, e.message.toString()))
            }
            // Reached after success, failure or a caught exception, so later load() calls,
            // including the delayed retry, can start.
            _load = false

        }
    }

    /**
     * True while a load coroutine runs, independent of _ready.
     */
    private var _load = false


    /**
     * When nothing is ready, this reports a display failure, which in turn calls load().
     */
    fun showAd() {
        if (!isReady) {
            onAdDisplayFailed(MobiAdError(MobiErrorCode.DisplayFail, "ad is not ready!"))
            return
        }

        curAd = this
        _ready = false
        // MobiAd.activity must be set before showing; the !! throws otherwise.
        val activity = MobiAd.activity!!
        val intent = Intent(activity, MobiAdView::class.java)
        intent.putExtra("config", adConfig)
        // The activity starts on the UI thread, so showAd can be called from any thread.
        activity.runOnUiThread { activity.startActivity(intent) }
    }

    /**
     * Parses json into a T with this Gson.
     */
    inline fun <reified T> Gson.fromJson(json: String): T = fromJson(json, T::class.java)

    /**
     * Builds the query body as nested maps: appKey, placementId, user, device and timestamp at the
     * top, with model, deviceId, os and language inside device.
     */
    private fun getQueryData(): HashMap<String, Any> {
        val data = ArrayList<Pair<String, Any>>()
        data.add(Pair("appKey", MobiAd.appKey))
        data.add(Pair("placementId",placementId))
        data.add(Pair("user",MobiAd.user))

        val device = ArrayList<Pair<String, Any>>()
        device.add(Pair("model", Build.BRAND + " " + Build.MODEL))
        // Stays "unknown" when the lookup throws or returns null.
        var deviceId = "unknown"
        try {
            deviceId = Settings.System.getString(MobiAd.activity?.contentResolver, Settings.Secure.ANDROID_ID) ?: deviceId
        } catch (e: Exception) { }
        device.add(Pair("deviceId", deviceId))
        device.add(Pair("os", "android_" + Build.VERSION.RELEASE))
        device.add(Pair("language", MobiAd.language))

        // Spreading the pairs into hashMapOf builds the map; a repeated key would keep its last
        // value.
        data.add(Pair("device", hashMapOf(*device.toTypedArray())))
        // Epoch milliseconds.
        data.add(Pair("timestamp", System.currentTimeMillis()))

        return hashMapOf(*data.toTypedArray())
    }

    /**
     * Hands the continuation and this ad to QueryListener, and the load coroutine waits until that
     * continuation is resumed.
     */
    private suspend fun query(): AdConfig? =
        suspendCancellableCoroutine { cont ->
            LogUtils.info(TAG, "query: start")


            LogUtils.info(TAG, "query: post")
            // MobiAd.isDev selects the staging or the production endpoint.
            HttpClient.post(if(MobiAd.isDev) "https://staging.adservice.example/Prod/query" else "https://api.adservice.example/v1/query", getQueryData(),QueryListener(cont,this))
        }

    /**
     * Listener exceptions are swallowed so the retry below is scheduled even if the listener
     * throws.
     */
    fun onAdLoadFailed(error: MobiAdError) {
        try {
            listener?.onAdLoadFailed(placementId, error)
        } catch (e: Exception) {

        }

        // Retry loading after five minutes
        GlobalScope.launch {
            // 5 × 60000 ms is 300000 ms; load() then returns early if an ad became ready or
            // another load is running.
            delay(5 * 60000);
            load()
        }
    }

    fun onAdDisplayed() {

        AliYunReport.report("display")

        try {
            listener?.onAdDisplayed(placementId)
        } catch (e: Exception) {

        }

    }

    /**
     * Reports, notifies, then calls load() to start a replacement, which does nothing while a load
     * is already running.
     */
    fun onAdDisplayFailed(error: MobiAdError) {
        AliYunReport.report("fail_display",error.message)

        try {
            listener?.onAdDisplayFailed(placementId, error)
        } catch (e: Exception) {

        }

        load()
    }

    /**
     * Unlike most listener calls here, an exception from onAdClicked is not caught and reaches the
     * caller.
     */
    fun onAdClicked() {

        AliYunReport.report("click")
        listener?.onAdClicked(placementId)
    }

    /**
     * Fires the landing's show targets; a missing landing or reports gives null to ReportUtils.
     */
    fun onPageFinish() {
        AliYunReport.report("page_finish")

        val showReports = adConfig?.landing?.reports?.show
        ReportUtils.report(showReports)
    }

    fun onPageClose() {
        AliYunReport.report("close")

        val closeReports = adConfig?.landing?.reports?.close
        ReportUtils.report(closeReports)
    }

    /**
     * Leaving the app fires the click targets, while onAdClicked fires none.
     */
    fun onLeaveApp() {
        AliYunReport.report("leaveApp")

        val clickReports = adConfig?.landing?.reports?.click
        ReportUtils.report(clickReports)

        try {
            listener?.onLeaveApp(placementId)
        } catch (e: Exception) {

        }
    }

    /**
     * Starts the next load, since showAd cleared _ready; listener exceptions here are not caught.
     */
    fun onAdHidden() {
        AliYunReport.report("hide")

        listener?.onAdHidden(placementId)
        load()
    }

    /**
     * The parcel constructor must read in the order writeToParcel writes: url, then reports.
     */
    class AdAsset : Parcelable {
        var url: String = ""
        var reports: AdReport? = null

        constructor()

        constructor(parcel: Parcel) {
            // A null read back becomes the text "null" through toString().
            url = parcel.readString().toString()
            reports = parcel.readParcelable(AdReport::class.java.classLoader)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(url)
            parcel.writeParcelable(reports, flags)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<AdAsset> {
            override fun createFromParcel(parcel: Parcel): AdAsset {
                return AdAsset(parcel)
            }

            override fun newArray(size: Int): Array<AdAsset?> {
                return arrayOfNulls(size)
            }
        }

    }

    /**
     * Response envelope with a code, message, rid and the AdConfig in data; unlike the other
     * nested classes it is not parcelable.
     */
    class AdResponse {
        var code = 0
        var message: String? = null
        var rid: String? = null
        var data: AdConfig? = null
    }

    /**
     * Holds the report targets for the show, click and close events, read by onPageFinish,
     * onLeaveApp and onPageClose.
     */
    class AdReport : Parcelable {
        var show = ""
        var click = ""
        var close = ""

        constructor()
        constructor(parcel: Parcel) {
            show = parcel.readString().toString()
            click = parcel.readString().toString()
            close = parcel.readString().toString()
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(show)
            parcel.writeString(click)
            parcel.writeString(close)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<AdReport> {
            override fun createFromParcel(parcel: Parcel): AdReport {
                return AdReport(parcel)
            }

            override fun newArray(size: Int): Array<AdReport?> {
                return arrayOfNulls(size)
            }
        }

    }

    /**
     * Written as time first, then video and image, and read back in that same order.
     */
    class AdMaterials : Parcelable {
        var time = 0
        var video: AdAsset? = null
        var image: AdAsset? = null

        constructor()

        constructor(parcel: Parcel) {
            time = parcel.readInt()
            video = parcel.readParcelable(AdAsset::class.java.classLoader)
            image = parcel.readParcelable(AdAsset::class.java.classLoader)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeInt(time)
            parcel.writeParcelable(video, flags)
            parcel.writeParcelable(image, flags)
        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<AdMaterials> {
            override fun createFromParcel(parcel: Parcel): AdMaterials {
                return AdMaterials(parcel)
            }

            override fun newArray(size: Int): Array<AdMaterials?> {
                return arrayOfNulls(size)
            }
        }

    }

    /**
     * Root of the config sent to MobiAdView under "config"; parcelling recurses through landing
     * and materials.
     */
    class AdConfig : Parcelable {
        var landing: AdAsset? = null
        var materials: AdMaterials? = null

        constructor()
        constructor(parcel: Parcel) {
            landing = parcel.readParcelable(AdAsset::class.java.classLoader)
            materials = parcel.readParcelable(AdMaterials::class.java.classLoader)
        }

        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeParcelable(landing, flags)
            parcel.writeParcelable(materials, flags)

        }

        override fun describeContents(): Int {
            return 0
        }

        companion object CREATOR : Parcelable.Creator<AdConfig> {
            override fun createFromParcel(parcel: Parcel): AdConfig {
                return AdConfig(parcel)
            }

            override fun newArray(size: Int): Array<AdConfig?> {
                return arrayOfNulls(size)
            }
        }

    }

    /**
     * curAd is shared by all instances, so the most recent showAd call decides which ad it refers
     * to.
     */
    companion object {
        const val TAG = "MobiRewardAd"

        var curAd: MobiRewardAd? = null

    }
}
