// The example host: does the host SDK's part under Robolectric, which stands in for Android. It
// loads the content module by name, as the host does, and prints what each job gives, against the
// content server stand-in (stubs/server).
package com.valvinor.example

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import com.valvinor.content.content.JsClose
import com.valvinor.content.content.JsOpen
import com.valvinor.content.network.CommonInterceptor
import com.valvinor.content.network.NetConstants
import com.valvinor.pojos.ContentItem
import com.valvinor.server.ContentServer
import com.valvinor.tinysdk.IContent
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import kotlin.system.exitProcess

const val CONTENT_CLASS = "com.valvinor.content.SDKContent"
const val APP_ID = "example-app"
val FEED = mapOf(1L to listOf(11, 12), 2L to listOf(21, 22), 3L to listOf(31))

/** Loads the content module by its class name, as the host SDK does. */
fun loadContent(): IContent =
    Class.forName(CONTENT_CLASS).getDeclaredConstructor().newInstance() as IContent

/** What one load answers: its items, or its error message. */
class LoadResult(val items: List<ContentItem>?, val error: String?)

/** Loads a page, running the main looper until the listener hears (the listener runs on main). */
fun IContent.awaitLoad(activity: Activity, params: Map<Long, List<Int>>, page: Int): LoadResult {
    var result: LoadResult? = null
    load(activity, params, page, object : IContent.Listener {
        override fun onSuccess(list: List<ContentItem>) { result = LoadResult(list, null) }
        override fun onError(message: String) { result = LoadResult(null, message) }
    })
    awaitMain { result != null }
    return result ?: LoadResult(null, "no answer")
}

val ContentItem.content get() = contentNews ?: contentImage ?: contentVideo

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        ContentServer.start()
        val app: Application = RuntimeEnvironment.getApplication()
        val content = loadContent()
        println("version: ${content.version()}")
        content.init(app, APP_ID)
        val prefs = app.getSharedPreferences("StarContentPreferences", Context.MODE_PRIVATE)
        println("uid: ${prefs.getString("UID", null)}")
        println("common params: ${CommonInterceptor.commonParams}")

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val pages = (1..2).map { page ->
            content.awaitLoad(activity, FEED, page).also { result ->
                println("page $page: ${result.items?.size ?: 0} items ${result.error ?: ""}")
                result.items?.forEach { println("  ${it.type}: ${it.content?.title}") }
            }
        }
        println("empty params: ${content.awaitLoad(activity, emptyMap(), 1).error}")

        val impressions = pages[0].items.orEmpty().flatMap { it.content?.impressionUrls.orEmpty() }
        content.onItemShow(impressions)
        val clicked = pages[0].items!!.first()
        content.onItemClick(clicked.content!!.id!!, clicked.content!!.title!!, clicked.content!!.detailUrl!!, clicked.request_id!!)
        ContentServer.recorded(ContentServer.IMPRESSION_PATH, impressions.size).forEach { println("impression hit: $it") }
        val clickPath = NetConstants.URL_CONTENT_CLICK_REPORT.substringAfter(NetConstants.HOST)
        ContentServer.recorded(clickPath, 1).forEach { println("click report (RSA, Base64): ${it.take(40)}... ${it.length} chars") }

        // the content page: the host shows the fragment; a page's part is played through the web
        // view's own clients, as a renderer would call them
        val contentPage = showPage("isContentPage" to true, "url" to clicked.content!!.detailUrl!!)
        contentPage.fragment.content_webview.let { web ->
            shadowOf(web).webChromeClient.onReceivedTitle(web, clicked.content!!.title)
            shadowOf(web).webViewClient.onPageCommitVisible(web, web.url!!)
            idleMain()
            println("content page: title '${contentPage.fragment.txt_title.text}', url ${shadowOf(web).lastLoadedUrl}, " +
                    "loading overlay gone: ${contentPage.fragment.loading.visibility == View.GONE}")
        }
        // the game page: init runs, then the game URL with the identifiers' query
        val game = showPage("app_id" to APP_ID, "param" to "level=3&mode=x", "reward" to true, "inters" to true)
        game.fragment.content_webview.let { web ->
            awaitMain { shadowOf(web).lastLoadedUrl?.startsWith(NetConstants.URL_STAR_GAME) == true }
            println("game page: ${shadowOf(web).lastLoadedUrl}")
            (shadowOf(web).getJavascriptInterface("starNativeRewardedVideoAd") as JsOpen).open()
            (shadowOf(web).getJavascriptInterface("starNativeInterstitialAd") as JsOpen).open()
            idleMain()
            println("game page asked for: ${game.adsAsked}")
            (shadowOf(web).getJavascriptInterface("starNative") as JsClose).closeWindow()
            println("closeWindow finished the host activity: ${game.isFinishing}")
        }
        val adPath = NetConstants.URL_GAME_NATIVE_AD_CLICK.substringAfter(NetConstants.HOST)
        println("in-app ad reports recorded: ${ContentServer.recorded(adPath, 2).size}")
    }
}

/** The host's activity showing the fragment with these arguments (strings and booleans). */
fun showPage(vararg arguments: Pair<String, Any>): HostActivity {
    val extras = Bundle().apply {
        arguments.forEach { (key, value) -> if (value is Boolean) putBoolean(key, value) else putString(key, value.toString()) }
    }
    val intent = Intent(RuntimeEnvironment.getApplication(), HostActivity::class.java).putExtras(extras)
    return Robolectric.buildActivity(HostActivity::class.java, intent).setup().get()
}

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main looper until the condition holds or ten seconds pass. */
fun awaitMain(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!condition() && System.currentTimeMillis() < end) {
        idleMain()
        Thread.sleep(10)
    }
}

fun main() {
    val result = JUnitCore.runClasses(ExampleHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
