package com.jalterel.mobiad.activity

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.VideoView
import com.jalterel.mobiad.commom.MobiAdError
import com.jalterel.mobiad.commom.MobiErrorCode
import com.jalterel.mobiad.reward.MobiRewardAd
import com.jalterel.mobiad.utils.LogUtils
import com.jalterel.mobiad.utils.MobiAssetsUtils

/**
 * The full-screen ad that showAd starts: the cached video, then the cached image, a close button
 * once the ad's time has passed, and the landing page on a tap. Each event goes to
 * MobiRewardAd.curAd.
 */
class MobiAdView : Activity() {
    private lateinit var root: FrameLayout
    private lateinit var videoView: VideoView
    private lateinit var closeButton: Button
    private var landing: WebView? = null
    private var displayed = false
    private var position = 0
    private val ad get() = MobiRewardAd.curAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val config = intent.getParcelableExtra<MobiRewardAd.AdConfig>("config")
        val materials = config?.materials
        root = FrameLayout(this)
        root.setBackgroundColor(Color.BLACK)

        // The image takes the video's place when the video ends.
        val imageView = ImageView(this)
        imageView.visibility = View.GONE
        imageView.setImageBitmap(BitmapFactory.decodeFile(MobiAssetsUtils.getCache(materials?.image?.url ?: "").path))
        imageView.setOnClickListener { openLanding(config?.landing?.url) }

        videoView = VideoView(this)
        videoView.setVideoPath(MobiAssetsUtils.getCache(materials?.video?.url ?: "").path)
        // The video prepares again each time the screen comes back, but the ad is displayed once.
        videoView.setOnPreparedListener {
            if (!displayed) {
                displayed = true
                ad?.onAdDisplayed()
            }
        }
        videoView.setOnErrorListener { _, what, extra ->
            ad?.onAdDisplayFailed(MobiAdError(MobiErrorCode.DisplayFail, "video can't play: $what $extra"))
            finish()
            true
        }
        videoView.setOnCompletionListener {
            videoView.visibility = View.GONE
            imageView.visibility = View.VISIBLE
        }
        videoView.setOnClickListener { openLanding(config?.landing?.url) }

        closeButton = Button(this)
        closeButton.text = "Close"
        closeButton.visibility = View.GONE
        closeButton.setOnClickListener {
            if (landing != null) {
                ad?.onPageClose()
            }
            ad?.onAdHidden()
            finish()
        }

        root.addView(videoView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT, Gravity.CENTER))
        root.addView(imageView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        root.addView(closeButton, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.TOP or Gravity.END))
        setContentView(root)

        // The ad can be closed only after its time, in seconds.
        Handler(Looper.getMainLooper()).postDelayed({ closeButton.visibility = View.VISIBLE }, (materials?.time ?: 0) * 1000L)
    }

    override fun onPause() {
        super.onPause()
        position = videoView.currentPosition
    }

    /**
     * Starts the video, and after the screen was hidden, which loses its player, goes on from where
     * it was, unless the landing page is open.
     */
    override fun onResume() {
        super.onResume()
        if (landing == null) {
            videoView.seekTo(position)
            videoView.start()
        }
    }

    /**
     * Opens the landing page over the ad, under the close button.
     */
    private fun openLanding(url: String?) {
        ad?.onAdClicked()
        videoView.pause()
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.webViewClient = object : WebViewClient() {
            @Deprecated("The only form that every API level calls")
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                val uri = Uri.parse(url)
                if (uri.scheme == "http" || uri.scheme == "https") {
                    return false
                }
                // Any other link, such as a store's, leaves the app.
                ad?.onLeaveApp()
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, uri))
                } catch (e: ActivityNotFoundException) {
                    LogUtils.info(MobiRewardAd.TAG, "no app for $url")
                }
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                ad?.onPageFinish()
            }
        }
        root.addView(web, root.indexOfChild(closeButton), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        landing = web
        web.loadUrl(url ?: "")
    }
}
