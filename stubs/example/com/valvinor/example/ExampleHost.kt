// The example host: does the host SDK's part under Robolectric, which stands in for Android. It
// loads the content module by name, as the host does, and prints what each job gives, against the
// content server stand-in (stubs/server).
package com.valvinor.example

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Looper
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
    val end = System.currentTimeMillis() + 10000
    while (result == null && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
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
    }
}

fun main() {
    val result = JUnitCore.runClasses(ExampleHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
