/*
 * Robolectric tests that drive the content module through the host-facing IContent interface
 * against the local content server. They cover feed loading and its errors, the per-activity
 * loader, impression and click reports, NetClient's reply handling and RSAUtils' block encryption.
 * JUnit builds a new instance for each test, so content is a fresh module loaded by reflection and
 * activityController a fresh live activity. ContentServer and StarContentFragment.userStatus
 * persist across tests. Server-side effects are read back through ContentServer.recorded, which
 * polls until the expected count arrives or its timeout passes.
 */
package com.valvinor.content

import android.app.Activity
import android.os.Looper
import com.valvinor.content.content.StarContentFragment
import com.valvinor.content.network.NetClient
import com.valvinor.content.network.NetConstants
import com.valvinor.content.utils.RSAUtils
import com.valvinor.example.APP_ID
import com.valvinor.example.FEED
import com.valvinor.example.awaitLoad
import com.valvinor.example.content
import com.valvinor.example.loadContent
import com.valvinor.pojos.ContentItem
import com.valvinor.server.ContentServer
import com.valvinor.tinysdk.IContent
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.interfaces.RSAPublicKey
import java.util.Base64
import javax.crypto.Cipher
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FeedAndReportTest {
    private val app = RuntimeEnvironment.getApplication()
    private val content = loadContent()
    /**
     * setup() takes the activity through create, start and resume; the controller is kept so one
     * test can destroy the activity.
     */
    private val activityController = Robolectric.buildActivity(Activity::class.java).setup()
    private val activity = activityController.get()

    private fun path(url: String) = url.substringAfter(NetConstants.HOST)
    /**
     * A null list gives an empty result, and an item with no content contributes a null title.
     */
    private fun titles(items: List<ContentItem>?) = items.orEmpty().map { it.content?.title }

    /**
     * ContentServer.start returns at once after its first call in the JVM; init runs in every test
     * because each test has a new module instance.
     */
    @Before
    fun start() {
        ContentServer.start()
        content.init(app, APP_ID)
    }

    @Test
    fun feedLoadMixesPagesWithoutRepeatsAndSetsUserStatus() {
        // Reset first so the check below proves that this load set the status.
        StarContentFragment.userStatus = 0
        val first = content.awaitLoad(activity, FEED, 1).items!!
        assertEquals(1, StarContentFragment.userStatus)
        // Page 1 must mix image and news items and hold no ad items.
        assertTrue(first.map { it.type }.containsAll(listOf("image", "news")) && first.none { it.type == "ad" })
        val second = content.awaitLoad(activity, FEED, 2).items!!
        // Equal sizes before and after toSet mean that no title repeats within or across the two
        // pages.
        val all = titles(first) + titles(second)
        assertEquals(all.size, all.toSet().size)
        assertTrue(second.any { it.type == "video" })
    }

    @Test
    fun imageAndBlendRequestsAloneDropAds() {
        // One content type loaded alone; the counts follow ContentServer's paging, min(matches
        // left, page size asked), so they tie the test to the server's data file.
        val images = content.awaitLoad(activity, mapOf(1L to listOf(11, 12)), 1).items!!
        assertEquals(10, images.size)
        assertTrue(images.all { it.type == "image" })
        val news = content.awaitLoad(activity, mapOf(2L to listOf(21)), 1).items!!
        assertEquals(8, news.size)
        assertTrue(news.all { it.type == "news" })
    }

    @Test
    fun loadErrorsReachTheListener() {
        // An empty params map must come back as exactly this error.
        assertEquals("Parameter cannot be empty.", content.awaitLoad(activity, emptyMap(), 1).error)
        // A category the test expects to have no items, so its reply is empty.
        val params = mapOf(2L to listOf(99))
        var heard: String? = null
        // This load is not awaited, so it is still pending when the next load is made.
        content.load(activity, params, 1, object : IContent.Listener {
            override fun onSuccess(list: List<ContentItem>) {}
            override fun onError(message: String) { heard = message }
        })
        // A second load for the same activity while the first is pending must be refused at once
        // with this prefix.
        assertTrue(content.awaitLoad(activity, params, 1).error!!.startsWith("Loading is in progress"))
        // Runs the main looper, where listeners are called, for up to five seconds until the first
        // load answers.
        val end = System.currentTimeMillis() + 5000
        while (heard == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // a single request with no items answers, and the loader takes the next load
        assertEquals("The returned result is empty.", heard)
        assertEquals("The returned result is empty.", content.awaitLoad(activity, params, 3).error)
        // a later init with another app id no longer matches the signed common params
        content.init(app, "other-app")
        assertEquals("Signature verification failed", content.awaitLoad(activity, mapOf(3L to listOf(31)), 1).error)
        // Puts the expected app id back into the shared common params for the tests that follow.
        content.init(app, APP_ID)
    }

    @Test
    fun loaderIsReusedUntilItsActivityIsDestroyed() {
        // The cast reaches the module's internal loaderMap.
        val sdk = content as SDKContent
        content.awaitLoad(activity, mapOf(3L to listOf(31)), 1)
        content.awaitLoad(activity, mapOf(3L to listOf(31)), 2)
        // Two loads for one activity must share a single loader entry.
        assertEquals(1, sdk.loaderMap.size)
        // Pausing, stopping and destroying the activity must drop its loader.
        activityController.pause().stop().destroy()
        assertEquals(0, sdk.loaderMap.size)
    }

    @Test
    fun impressionsFetchEachNonEmptyUrlOnce() {
        // Two impression URLs around an empty string, which must not be fetched.
        val urls = listOf("https://${NetConstants.HOST}/impression/a1", "", "https://${NetConstants.HOST}/impression/a2")
        // A null list must be ignored without error.
        content.onItemShow(null)
        content.onItemShow(urls)
        // Waits up to five seconds for both hits; the result is sorted because the two requests
        // may finish in either order.
        assertEquals(listOf("/impression/a1", "/impression/a2"), ContentServer.recorded(ContentServer.IMPRESSION_PATH, 2).sorted())
        // Re-reading after a pause with two hits still recorded shows that no URL was fetched
        // twice.
        Thread.sleep(300)
        assertEquals(2, ContentServer.recorded(ContentServer.IMPRESSION_PATH).size)
    }

    @Test
    fun clickReportIsPostedEncrypted() {
        content.onItemClick("id1", "A title", "https://${NetConstants.HOST}/detail/id1", "req1")
        // ContentServer records a report only for a POST whose body decodes to whole 128-byte
        // blocks, so one entry already shows that the body went encrypted.
        val bodies = ContentServer.recorded(path(NetConstants.URL_CONTENT_CLICK_REPORT), 1)
        assertEquals(1, bodies.size)
        assertEquals(0, Base64.getDecoder().decode(bodies[0]).size % 128)
    }

    @Test
    fun ownServerCallsUnwrapDataOrFail() {
        val body = RequestBody.create(MediaType.parse("application/json"), "{\"id\":\"1\"}")
        // ContentServer answers this POST with code 200 and an empty data object, so only that
        // data, "{}", must come back.
        assertEquals("{}", NetClient.post(NetConstants.URL_CONTENT_CLICK_REPORT, body))
        // A GET to a report path gets ContentServer's 400 reply, which the test expects as an
        // IOException carrying the server's msg.
        val failure = runCatching { NetClient.get(NetConstants.URL_CONTENT_CLICK_REPORT) }.exceptionOrNull()
        assertTrue(failure is IOException && failure.message!!.contains("bad request"))
        val reply = "{\"code\":200,\"msg\":\"ok\"}"
        // A plain HTTP server away from NetConstants.HOST: its body has code and msg but no data,
        // and must come back whole.
        val plain = MockWebServer().apply { enqueue(MockResponse().setBody(reply)) }
        assertEquals(reply, NetClient.get(plain.url("/").toString()))
        plain.shutdown()
    }

    @Test
    fun publicEncryptWritesWholeBlocksThatDecryptToTheData() {
        // With a 1024-bit key, publicEncrypt takes 1024/8 - 11 = 117 data bytes per 128-byte
        // cipher block.
        val keys = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair()
        val data = ByteArray(300) { it.toByte() }
        val encrypted = Base64.getDecoder().decode(RSAUtils.publicEncrypt(keys.public as RSAPublicKey, data))
        // The 300 bytes split as 117 + 117 + 66, giving three 128-byte blocks, 384 bytes in all.
        assertEquals(3 * 128, encrypted.size)
        val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding").apply { init(Cipher.DECRYPT_MODE, keys.private) }
        // Each block is decrypted alone, and the joined plaintexts must equal the input in order.
        val decrypted = (0 until 3).flatMap { cipher.doFinal(encrypted, it * 128, 128).toList() }
        assertEquals(data.toList(), decrypted)
    }
}
