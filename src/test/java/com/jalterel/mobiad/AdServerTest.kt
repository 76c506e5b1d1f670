/*
 * Builds the fixture that the load and show tests share. A MockWebServer dispatcher answers each
 * path from routes and counts queries. An OkHttp client moves every request onto that server.
 * MobiAd is set up with a fresh Robolectric activity. Tests can replace entries in routes partway
 * through to change the answers, use loadAgain to retry after a failure, and read events and
 * request bodies with waits of ten seconds.
 */
package com.jalterel.mobiad

import android.app.Activity
import android.graphics.Bitmap
import com.jalterel.mobiad.commom.MobiAdError
import com.jalterel.mobiad.reward.MobiRewardAd
import com.jalterel.mobiad.reward.MobiRewardAdListener
import com.jalterel.mobiad.utils.HttpClient
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import okio.Buffer
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Runs an app's activity against a local ad server: HttpClient.client sends every endpoint to
 * it, and the ad's assets and landing page are on it. The listener's calls queue up in events.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AdServerTest {
    val server = MockWebServer()
    /**
     * Each value builds a new response for each request, keyed by the exact request path. Paths
     * with no entry get an empty JSON object.
     */
    val routes = ConcurrentHashMap<String, () -> MockResponse>()
    /**
     * Listener callbacks may arrive on other threads. The blocking queue lets nextEvent wait for
     * them.
     */
    val events = LinkedBlockingQueue<String>()
    /**
     * Counts each request whose path ends in /query, so /v1/query and /Prod/query both count.
     */
    val queries = AtomicInteger()
    lateinit var activity: Activity

    val videoUrl get() = server.url("/video.mp4").toString()
    val imageUrl get() = server.url("/image.png").toString()
    val landingUrl get() = server.url("/landing").toString()

    /**
     * Code 0 with full data, so a load succeeds. The five-second time and the three report names
     * are what ShowTest waits for and searches request bodies for.
     */
    private val adJson get() = """{"code":0,"data":{
        "landing":{"url":"$landingUrl","reports":{"show":"landing-show","click":"landing-click","close":"landing-close"}},
        "materials":{"time":5,"video":{"url":"$videoUrl"},"image":{"url":"$imageUrl"}}}}"""

    /**
     * The server drops the connection after reading the request, so the client gets an IOException
     * and QueryListener reports error 10000.
     */
    fun disconnect() = MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)

    @Before
    fun startServer() {
        val png = Buffer()
        // Real PNG bytes, so the cached image can be decoded.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream())
        routes["/v1/query"] = { MockResponse().setBody(adJson) }
        routes["/video.mp4"] = { MockResponse().setBody("video-bytes") }
        // clone gives each reply its own copy of the bytes, so png stays whole for later requests.
        routes["/image.png"] = { MockResponse().setBody(png.clone()) }
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                if (request.path!!.endsWith("/query")) {
                    queries.incrementAndGet()
                }
                return routes[request.path]?.invoke() ?: MockResponse().setBody("{}")
            }
        }
        server.start()
        HttpClient.client = OkHttpClient.Builder().addInterceptor { chain ->
            val url = chain.request().url.newBuilder().scheme("http").host(server.hostName).port(server.port).build()
            chain.proceed(chain.request().newBuilder().url(url).build())
        }.build()
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // MobiAd is a single shared object and LoadTest sets isDev to true, so each test starts
        // from production again.
        MobiAd.isDev = false
        MobiAd.initialize(activity, "app-key")
    }

    @After
    fun stopServer() {
        // MockWebServer 4 at times gives up waiting for its idle task queues, with its socket
        // already closed: that is no failure of the test.
        try {
            server.shutdown()
        } catch (e: IOException) {
        }
    }

    /**
     * Each callback becomes one string in events. loadFailed carries the code and rid, so an empty
     * rid leaves a trailing space, as in "loadFailed 10000 ".
     */
    fun newAd() = MobiRewardAd("placement-1").apply {
        setListener(object : MobiRewardAdListener {
            override fun onAdLoaded(placementId: String) { events.add("loaded $placementId") }
            override fun onAdLoadFailed(placementId: String, error: MobiAdError) {
                events.add("loadFailed ${error.code} ${error.rid}")
            }
            override fun onAdDisplayed(placementId: String) { events.add("displayed") }
            override fun onAdHidden(placementId: String) { events.add("hidden") }
            override fun onAdDisplayFailed(placementId: String, error: MobiAdError) {
                events.add("displayFailed ${error.code}")
            }
            override fun onAdClicked(placementId: String) { events.add("clicked") }
            override fun onLeaveApp(placementId: String) { events.add("leaveApp") }
        })
    }

    /**
     * A load ends just after its listener call, and load() does nothing until then: this calls it
     * until it queries the server, for at most five seconds.
     */
    fun loadAgain(ad: MobiRewardAd) {
        val before = queries.get()
        // At most 100 tries 50 ms apart, about five seconds. If no query arrives, it returns
        // without failing, and the next nextEvent shows what happened.
        repeat(100) {
            ad.load()
            Thread.sleep(50)
            if (queries.get() > before) {
                return
            }
        }
    }

    /**
     * Returns null when no event comes within ten seconds.
     */
    fun nextEvent(): String? = events.poll(10, TimeUnit.SECONDS)

    /**
     * Requests taken from the server that no earlier call matched. takeRequest hands out each
     * request only once, in arrival order.
     */
    private val received = ArrayList<Pair<String?, String>>()

    /**
     * The body of the first request to path whose body holds text, taken once.
     */
    fun requestBody(path: String, text: String = ""): String {
        while (true) {
            // Checks the requests already taken before waiting for new ones, so the order of calls
            // doesn't have to follow the order of arrival.
            val found = received.firstOrNull { it.first == path && it.second.contains(text) }
            if (found != null) {
                received.remove(found)
                return found.second
            }
            // Gives up with an AssertionError after ten seconds with no new request.
            val request = server.takeRequest(10, TimeUnit.SECONDS) ?: throw AssertionError("no request to $path with $text")
            received.add(request.path to request.body.readUtf8())
        }
    }
}
