/*
 * Drives the full-screen ad through Robolectric. It loads an ad from the local server, catches the
 * intent showAd starts and builds MobiAdView from it. It then fires the video's prepared,
 * completion and error listeners and moves the main looper past the close delay. It taps the
 * image, a store link and the close button, checking the listener events and report requests each
 * step brings.
 */
package com.jalterel.mobiad

import android.content.Intent
import android.net.Uri
import android.os.Parcel
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.Button
import android.widget.ImageView
import android.widget.VideoView
import com.jalterel.mobiad.activity.MobiAdView
import com.jalterel.mobiad.reward.MobiRewardAd
import com.jalterel.mobiad.utils.MobiAssetsUtils
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

class ShowTest : AdServerTest() {

    /**
     * Depth-first search that checks the view itself first and returns the first match of the
     * type.
     */
    private fun <T : View> View.find(type: Class<T>): T? =
        if (type.isInstance(this)) type.cast(this)
        else (this as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { group.getChildAt(it).find(type) } }

    /**
     * Loads an ad, shows it, and builds the screen from the intent that showAd started.
     */
    private fun showLoadedAd(): MobiAdView {
        val ad = newAd()
        ad.load()
        assertEquals("loaded placement-1", nextEvent())
        // Takes the load's query request, so that a later requestBody on /v1/query waits for the
        // query that follows closing.
        requestBody("/v1/query")
        ad.showAd()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(MobiAdView::class.java.name, intent.component?.className)
        // Fails unless MobiAdView is declared, so the intent can resolve.
        assertNotNull(activity.packageManager.resolveActivity(intent, 0))
        return Robolectric.buildActivity(MobiAdView::class.java, intent).setup().get()
    }

    @Test
    fun showAdBeforeALoadFailsWith32000() {
        newAd().showAd()
        // With nothing loaded, showAd fails at once with 32000.
        assertEquals("displayFailed 32000", nextEvent())
    }

    @Test
    fun aShownAdPlaysThenShowsTheImageOpensTheLandingPageAndCloses() {
        val screen = showLoadedAd()
        val root = screen.window.decorView
        val video = shadowOf(root.find(VideoView::class.java)!!)
        assertEquals(MobiAssetsUtils.getCache(videoUrl).path, video.videoPath)
        video.onPreparedListener.onPrepared(null)
        assertEquals("displayed", nextEvent())
        video.onPreparedListener.onPrepared(null)
        // A second prepare, as after the screen comes back, adds no second displayed event.
        assertTrue(events.isEmpty())

        video.onCompletionListener.onCompletion(null)
        assertEquals(View.GONE, root.find(VideoView::class.java)!!.visibility)
        assertEquals(View.VISIBLE, root.find(ImageView::class.java)!!.visibility)
        assertNotNull(root.find(ImageView::class.java)!!.drawable)

        val close = root.find(Button::class.java)!!
        // adJson sets time to 5: at four seconds the button is still hidden, and one more second
        // shows it.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertEquals(View.GONE, close.visibility)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        assertEquals(View.VISIBLE, close.visibility)

        root.find(ImageView::class.java)!!.performClick()
        assertEquals("clicked", nextEvent())
        val web = root.find(WebView::class.java)!!
        assertEquals(landingUrl, shadowOf(web).lastLoadedUrl)
        web.webViewClient.onPageFinished(web, landingUrl)
        // Finishing the landing page load sends the landing's show report.
        requestBody("/v1/report", "landing-show")

        @Suppress("DEPRECATION")
        assertTrue(web.webViewClient.shouldOverrideUrlLoading(web, "market://details?id=app"))
        assertEquals("leaveApp", nextEvent())
        val store = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, store.action)
        assertEquals(Uri.parse("market://details?id=app"), store.data)
        requestBody("/v1/report", "landing-click")

        // Closing with the landing page open sends landing-close before hidden. A fresh query and
        // a second loaded event follow.
        close.performClick()
        requestBody("/v1/report", "landing-close")
        assertEquals("hidden", nextEvent())
        assertTrue(screen.isFinishing)
        requestBody("/v1/query")
        assertEquals("loaded placement-1", nextEvent())
    }

    @Test
    fun aVideoThatCannotPlayFailsTheDisplayAndCloses() {
        val screen = showLoadedAd()
        // Any video error gives displayFailed 32000 and finishes the screen.
        shadowOf(screen.window.decorView.find(VideoView::class.java)!!).onErrorListener.onError(null, 1, 0)
        assertEquals("displayFailed 32000", nextEvent())
        assertTrue(screen.isFinishing)
    }

    @Test
    fun anAdConfigKeepsItsFieldsThroughAParcel() {
        val config = MobiRewardAd.AdConfig().apply {
            landing = MobiRewardAd.AdAsset().apply {
                url = "https://landing"
                reports = MobiRewardAd.AdReport().apply { show = "s"; click = "c"; close = "x" }
            }
            materials = MobiRewardAd.AdMaterials().apply {
                time = 15
                video = MobiRewardAd.AdAsset().apply { url = "https://v.mp4" }
                image = MobiRewardAd.AdAsset().apply { url = "https://i.png" }
            }
        }
        val parcel = Parcel.obtain()
        parcel.writeParcelable(config, 0)
        // The position must return to the start before the config can be read back.
        parcel.setDataPosition(0)
        @Suppress("DEPRECATION")
        val copy = parcel.readParcelable<MobiRewardAd.AdConfig>(MobiRewardAd.AdConfig::class.java.classLoader)!!
        parcel.recycle()

        assertEquals("https://landing", copy.landing?.url)
        assertEquals(listOf("s", "c", "x"), copy.landing?.reports?.run { listOf(show, click, close) })
        assertEquals(15, copy.materials?.time)
        assertEquals("https://v.mp4", copy.materials?.video?.url)
        assertEquals("https://i.png", copy.materials?.image?.url)
    }
}
