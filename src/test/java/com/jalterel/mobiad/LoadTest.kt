/*
 * Checks loading from start to finish against the local server. A good query caches both assets
 * and reports loaded. Failed queries and downloads map to error codes: 10000 for transport, 20000
 * plus the server code for replies, 30002 for the image. Only whole downloads are cached, and a
 * cached file is not fetched again.
 */
package com.jalterel.mobiad

import com.google.gson.Gson
import com.jalterel.mobiad.utils.DownloadFileUtils
import com.jalterel.mobiad.utils.MobiAssetsUtils
import java.io.IOException
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LoadTest : AdServerTest() {

    @Test
    fun loadQueriesTheServerCachesBothAssetsAndCallsOnAdLoaded() {
        // Set before load, so it shows up as the user map in the query body.
        MobiAd.user["id"] = "user-1"
        val ad = newAd()
        ad.load()

        assertEquals("loaded placement-1", nextEvent())
        assertTrue(ad.isReady)
        assertTrue(MobiAssetsUtils.hasCache(videoUrl))
        assertEquals("video-bytes", MobiAssetsUtils.getCache(videoUrl).readText())
        assertTrue(MobiAssetsUtils.hasCache(imageUrl))
        val query = Gson().fromJson(requestBody("/v1/query"), Map::class.java)
        assertEquals("app-key", query["appKey"])
        assertEquals("placement-1", query["placementId"])
        assertEquals(mapOf("id" to "user-1"), query["user"])
        // The device map must hold exactly these four keys.
        assertEquals(setOf("model", "deviceId", "os", "language"), (query["device"] as Map<*, *>).keys)
        assertTrue((query["timestamp"] as Double) > 0)
    }

    @Test
    fun failedQueriesGiveTheirCodesAndTheNextLoadQueriesAgain() {
        val ad = newAd()
        routes["/v1/query"] = { disconnect() }
        ad.load()
        // A dropped connection gives 10000. The rid is empty, hence the trailing space.
        assertEquals("loadFailed 10000 ", nextEvent())

        // With isDev set, the query goes to /Prod/query, so the route is replaced there.
        MobiAd.isDev = true
        routes["/Prod/query"] = { MockResponse().setBody("""{"code":7,"message":"no fill","rid":"r-7"}""") }
        loadAgain(ad)
        // Server code 7 is added to 20000, and the rid is passed through.
        assertEquals("loadFailed 20007 r-7", nextEvent())
        // Confirms that the dev query did reach /Prod/query.
        requestBody("/Prod/query")

        routes["/Prod/query"] = { MockResponse().setBody("<html>busy</html>") }
        loadAgain(ad)
        // A body that isn't JSON gives plain 20000, and the ad stays not ready.
        assertEquals("loadFailed 20000 ", nextEvent())
        assertFalse(ad.isReady)
    }

    @Test
    fun anImageThatCannotBeFetchedOrIsNotFoundGives30002() {
        routes["/image.png"] = { disconnect() }
        val ad = newAd()
        ad.load()

        // The image download fails after the video was cached, and the load fails as a whole.
        assertEquals("loadFailed 30002 ", nextEvent())
        assertFalse(ad.isReady)
        assertTrue(MobiAssetsUtils.hasCache(videoUrl))

        routes["/image.png"] = { MockResponse().setResponseCode(404).setBody("not found") }
        loadAgain(ad)
        // A 404 reply also fails the image, and no file is left in the cache for it.
        assertEquals("loadFailed 30002 ", nextEvent())
        assertFalse(MobiAssetsUtils.hasCache(imageUrl))
    }

    @Test
    fun onlyAWholeDownloadIsCachedAndReusedAndDownloadsReportTheirProgress() = runBlocking {
        routes["/video.mp4"] = {
            MockResponse().setBody("video-bytes").setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY)
        }
        // A body cut off partway makes downloadFile throw, and no cache file remains.
        assertThrows(IOException::class.java) { runBlocking { MobiAssetsUtils.downloadFile(videoUrl) } }
        assertFalse(MobiAssetsUtils.hasCache(videoUrl))

        routes["/video.mp4"] = { MockResponse().setBody("video-bytes") }
        assertTrue(MobiAssetsUtils.downloadFile(videoUrl))
        assertTrue(MobiAssetsUtils.downloadFile(videoUrl))
        // Only two requests reach the server: the failed one and the first success. The second
        // call uses the cached file.
        assertEquals(2, server.requestCount)

        val updates = ArrayList<Triple<Long, Long, Boolean>>()
        val body = DownloadFileUtils.downloadFile(videoUrl, onUpdate = { read, length, done ->
            updates.add(Triple(read, length, done))
        })!!
        assertEquals("video-bytes", body.string())
        // "video-bytes" is 11 bytes, so the last update has read 11 of 11 and is done. Earlier
        // updates are never done and never above 11.
        assertEquals(Triple(11L, 11L, true), updates.last())
        assertTrue(updates.dropLast(1).all { !it.third && it.first <= 11 })
    }
}
