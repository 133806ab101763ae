/*
 * Robolectric tests of StarContentFragment as HostActivity shows it, on content pages and game
 * pages. The page's side is played by calling the web view's own WebViewClient and WebChromeClient
 * through its shadow, as a renderer would. Assertions read back what the fragment did: URLs loaded
 * into the web view, reloads and registered JavaScript interfaces, its views, the host activity's
 * state, and the reports ContentServer records. StarContentFragment.userStatus is shared across
 * tests, so @Before sets it to 1 and the blocking test lowers it itself.
 */
package com.valvinor.content

import android.Manifest
import android.app.DownloadManager
import android.content.Context
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import com.valvinor.content.content.JsClose
import com.valvinor.content.content.JsOpen
import com.valvinor.content.content.StarContentFragment
import com.valvinor.content.network.CommonInterceptor
import com.valvinor.content.network.NetConstants
import com.valvinor.example.APP_ID
import com.valvinor.example.HostActivity
import com.valvinor.example.awaitMain
import com.valvinor.example.idleMain
import com.valvinor.example.showPage
import com.valvinor.server.ContentServer
import java.time.Duration
import okhttp3.HttpUrl
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private val page = "https://${NetConstants.HOST}/detail/abc"
    private val landing = "https://ad.example/land"
    /**
     * Ad redirect URL whose view_url parameter carries the landing URL, encoded.
     */
    private val adRequest = "https://cpu.baidu.com/redirect?x=1&adId=5&view_url=https%3A%2F%2Fad.example%2Fland"

    /**
     * Path under which ContentServer records a request to an SDK URL.
     */
    private fun path(url: String) = url.substringAfter(NetConstants.HOST)
    /**
     * The fragment's web view, read through its synthetic view property.
     */
    private val HostActivity.web get() = fragment.content_webview
    private fun contentPage() = showPage("isContentPage" to true, "url" to page)

    /**
     * Sends a MotionEvent at (x, 100) through the host activity, which hands it to the fragment
     * before the normal dispatch.
     */
    private fun HostActivity.touch(action: Int, x: Float) {
        dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, 100f, 0))
    }

    @Before
    fun start() {
        ContentServer.start()
        StarContentFragment.userStatus = 1
    }

    @Test
    fun contentPageShowsTitleAndUrlHidesLoadingAndRefreshes() {
        val host = contentPage()
        assertEquals(page, shadowOf(host.web).lastLoadedUrl)
        // Plays the renderer's part: a title arrives, then the page becomes visible.
        shadowOf(host.web).webChromeClient.onReceivedTitle(host.web, "Page title")
        shadowOf(host.web).webViewClient.onPageCommitVisible(host.web, page)
        // Runs the posted main-thread work so the title and overlay changes are applied before the
        // views are read.
        idleMain()
        assertEquals("Page title", host.fragment.txt_title.text.toString())
        assertEquals(View.GONE, host.fragment.loading.visibility)
        // Refresh must reload the current page exactly once.
        host.fragment.ibtn_refresh.performClick()
        assertEquals(1, shadowOf(host.web).reloadInvocations)
    }

    @Test
    fun locationIsGrantedForThisPromptAloneAndScrollsTellTheirDirection() {
        val host = contentPage()
        // The app holds coarse location, so the prompt is expected to be allowed.
        shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        var answer: List<Any?>? = null
        shadowOf(host.web).webChromeClient.onGeolocationPermissionsShowPrompt(page) { origin, allow, retain -> answer = listOf(origin, allow, retain) }
        // The callback gets the page origin, allow true and retain false, so the grant covers this
        // prompt alone.
        assertEquals(listOf(page, true, false), answer)
        val directions = ArrayList<Boolean>()
        host.web.insertScrollListener { directions.add(it) }
        // Scrolling down to 300 reports false; scrolling back up to 100 reports true.
        host.web.scrollTo(0, 300)
        host.web.scrollTo(0, 100)
        assertEquals(listOf(false, true), directions)
    }

    @Test
    fun blankUrlToastsAndFinishes() {
        // A blank URL must not load: the toast shows and the host activity finishes.
        val host = showPage("isContentPage" to true, "url" to " ")
        assertEquals("Error Url", ShadowToast.getTextOfLatestToast())
        assertTrue(host.isFinishing)
    }

    @Test
    fun backGoesThroughThePageHistoryThenFinishes() {
        val host = contentPage()
        // With history, back steps the web view back once and keeps the activity open.
        shadowOf(host.web).setCanGoBack(true)
        @Suppress("DEPRECATION") host.onBackPressed()
        assertEquals(1, shadowOf(host.web).goBackInvocations)
        assertFalse(host.isFinishing)
        shadowOf(host.web).setCanGoBack(false)
        // Without history, the toolbar back button finishes the host.
        host.fragment.ibtn_back.performClick()
        assertTrue(host.isFinishing)
    }

    @Test
    fun gamePageLoadsTheIdentifiersQueryAndReadsAllowClick() {
        // Without isContentPage the fragment shows the game page; param holds an & and a space.
        val host = showPage("app_id" to APP_ID, "param" to "level=3&mode=a b")
        // The game URL is not loaded at once, so the main looper runs for up to ten seconds until
        // it appears.
        awaitMain { shadowOf(host.web).lastLoadedUrl?.startsWith(NetConstants.URL_STAR_GAME) == true }
        val url = HttpUrl.get(shadowOf(host.web).lastLoadedUrl)
        assertEquals(APP_ID, url.queryParameter("app_id"))
        assertEquals(CommonInterceptor.uid, url.queryParameter("uid"))
        // The whole param must come back as the single ext value, so the fragment has to encode
        // its & and space.
        assertEquals("level=3&mode=a b", url.queryParameter("ext"))
        // sdk_version matches the version() that StartUpTest expects from the module.
        assertEquals(listOf("1", "1.12"), listOf(url.queryParameter("os_type"), url.queryParameter("sdk_version")))
        // A finished page whose URL carries allow_click=0 must set the shared userStatus to 0.
        shadowOf(host.web).webViewClient.onPageFinished(host.web, "${NetConstants.URL_STAR_GAME}?allow_click=0")
        assertEquals(0, StarContentFragment.userStatus)
    }

    @Test
    fun adClickIsReportedAndTouchesAreUploadedOnBack() {
        val host = contentPage()
        shadowOf(host.web).webViewClient.onPageFinished(host.web, page)
        // Lets the main clock pass 200 ms, running anything the fragment scheduled that soon after
        // the page finished.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        // With userStatus 1 the ad request is not intercepted, since null lets the web view load
        // it, yet one ad-click report must be posted.
        assertNull(shadowOf(host.web).webViewClient.shouldInterceptRequest(host.web, adRequest))
        assertEquals(1, ContentServer.recorded(path(NetConstants.URL_CONTENT_AD_CLICK), 1).size)
        // A tap at x = 10, then a drag from 10 to 300: one click and one scroll.
        host.touch(MotionEvent.ACTION_DOWN, 10f)
        host.touch(MotionEvent.ACTION_UP, 10f)
        host.touch(MotionEvent.ACTION_DOWN, 10f)
        host.touch(MotionEvent.ACTION_MOVE, 300f)
        host.touch(MotionEvent.ACTION_UP, 300f)
        // Back uploads the touch record; its plain JSON is read from the RsaInterceptor log,
        // because the server receives only ciphertext.
        @Suppress("DEPRECATION") host.onBackPressed()
        assertEquals(1, ContentServer.recorded(path(NetConstants.URL_CONTENT_AD_PAGE_USER_ACTION), 1).size)
        val upload = ShadowLog.getLogsForTag("RsaInterceptor").map { it.msg }.first { it.contains("click_times") }
        // Each array must hold exactly one number, so the tap and the drag were each counted once.
        assertTrue(upload, Regex("\"click_times\":\\[\\d+]").containsMatchIn(upload))
        assertTrue(upload, Regex("\"scroll_times\":\\[\\d+]").containsMatchIn(upload))
    }

    @Test
    fun adRequestIsBlockedWhileUserStatusIsZero() {
        val host = contentPage()
        // Set after the page opened, so blocking depends on the value at request time.
        StarContentFragment.userStatus = 0
        val client = shadowOf(host.web).webViewClient
        // A non-null response means the fragment answers the ad request itself and the web view
        // fetches nothing.
        assertNotNull(client.shouldInterceptRequest(host.web, adRequest))
        assertTrue(client.shouldOverrideUrlLoading(host.web, landing))
        // The landing page is refused both as a navigation and as a resource request.
        assertNotNull(client.shouldInterceptRequest(host.web, landing))
        idleMain()
        // Running the main looper must end with a javascript: URL loaded into the page.
        assertTrue(shadowOf(host.web).lastLoadedUrl.startsWith("javascript:"))
        assertTrue(ContentServer.recorded(path(NetConstants.URL_CONTENT_AD_CLICK), timeoutMs = 300).isEmpty())
    }

    @Test
    fun scriptBridgesCallTheHostAndCloseTheWindow() {
        val host = showPage("app_id" to APP_ID, "param" to "", "reward" to true)
        // Only reward was passed, so no interstitial interface may be registered.
        assertNull(shadowOf(host.web).getJavascriptInterface("starNativeInterstitialAd"))
        (shadowOf(host.web).getJavascriptInterface("starNativeRewardedVideoAd") as JsOpen).open()
        idleMain()
        // The host's IAdListener must have been asked for a rewarded video exactly once.
        assertEquals(listOf("rewardedVideo"), host.adsAsked)
        // Opening the ad also posts one in-app ad click report.
        assertEquals(1, ContentServer.recorded(path(NetConstants.URL_GAME_NATIVE_AD_CLICK), 1).size)
        (shadowOf(host.web).getJavascriptInterface("starNative") as JsClose).closeWindow()
        assertTrue(host.isFinishing)
    }

    @Test
    fun intentLinkWithoutAnAppLoadsItsFallbackAndDownloadsAreNamedFromTheUrl() {
        val host = contentPage()
        val fallback = "https://example.org/fallback"
        // An intent: link naming a package that is not installed, with an encoded
        // browser_fallback_url.
        val link = "intent://scan/#Intent;scheme=zxing;package=com.example.none;S.browser_fallback_url=https%3A%2F%2Fexample.org%2Ffallback;end"
        // The fragment takes the link over and then loads the decoded fallback in the web view.
        assertTrue(shadowOf(host.web).webViewClient.shouldOverrideUrlLoading(host.web, link))
        idleMain()
        assertEquals(fallback, shadowOf(host.web).lastLoadedUrl)

        val downloads = host.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // With a query, with none, and with a query holding a slash, each file must be named
        // app.apk, so the name comes from the path alone.
        for (url in listOf("https://dl.example/files/app.apk?token=1", "https://dl.example/files/app.apk", "https://dl.example/files/app.apk?next=/home")) {
            // download returns the id that the shadow DownloadManager uses to look up the request.
            val id = host.web.download(url, "application/vnd.android.package-archive", "")
            val request = shadowOf(downloads).getRequest(id)
            assertEquals("app.apk", shadowOf(request).destination.lastPathSegment)
        }
    }
}
