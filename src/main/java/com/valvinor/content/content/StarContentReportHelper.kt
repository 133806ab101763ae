/*
 * Reports user actions to a server and fires monitoring URLs in the background. Each POST sender
 * turns a map into a JSON body and runs inside doAsyncWithRetry, and a non-success status becomes
 * a thrown exception so the helper sees it as a failure. insertReport adds monitoring URLs to a
 * shared queue. A single worker thread, started lazily by initial(), drains that queue with GET
 * requests, and wakeUp() rouses it after each add. POSTs go through ownOkHttpClient, while the
 * worker uses netOkHttpClient.
 */
package com.valvinor.content.content

import com.valvinor.content.network.NetClient
import com.valvinor.content.network.NetConstants
import com.valvinor.content.utils.Logger
import com.valvinor.content.utils.doAsyncWithRetry
import com.valvinor.content.utils.toJson
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentLinkedQueue
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

object StarContentReportHelper {

    private val tag: String = StarContentReportHelper::class.java.simpleName

    /**
     * Shared between insertReport, which adds, and the worker thread, which polls, so it is a
     * concurrent queue and add/poll need no extra lock.
     */
    private var contentReportQueue: ConcurrentLinkedQueue<String> = ConcurrentLinkedQueue()

    /**
     * Read only after initial() has run, because touching an uninitialized lateinit property
     * throws.
     */
    private lateinit var contentReportThread: ContentReportThread

    /**
     * Synchronized so two first callers cannot both create and start a thread; after that the
     * isInitialized check makes every call a no-op.
     */
    @Synchronized
    private fun initial() {
        if (!::contentReportThread.isInitialized) {
            contentReportThread = ContentReportThread()
            contentReportThread.start()
        }
    }

    /**
     * The params map is serialized by toJson at send time, and callback runs inside the
     * doAsyncWithRetry block.
     */
    fun sendAdPageUserAction(params: HashMap<String, Any>, callback: (Int) -> Unit) {
        doAsyncWithRetry {
            val request = Request.Builder()
                .post(RequestBody.create(MediaType.parse("application/json"), params.toJson()))
                .url(NetConstants.URL_CONTENT_AD_PAGE_USER_ACTION)
                .build()

            val response = NetClient.ownOkHttpClient.newCall(request).execute()
            // The callback runs only on HTTP 200 and always receives 1, whatever the body holds.
            if (response.code() == HttpURLConnection.HTTP_OK) {
                // The body text is read and discarded, which consumes the stream before callback
                // and close().
                response.body()?.string()
                callback.invoke(1)
            }
            // Throwing hands a non-2xx status to doAsyncWithRetry as a failure, after close().
            if (!response.isSuccessful) {
                response.close()
                throw IllegalStateException("server status error")
            }
            response.close()
        }
    }

    /**
     * Same flow as sendAdPageUserAction, posted to URL_CONTENT_AD_CLICK.
     */
    fun sendContentAdClick(params: HashMap<String, Any>, callback: (Int) -> Unit) {
        doAsyncWithRetry {
            val request = Request.Builder()
                .post(RequestBody.create(MediaType.parse("application/json"), params.toJson()))
                .url(NetConstants.URL_CONTENT_AD_CLICK)
                .build()

            val response = NetClient.ownOkHttpClient.newCall(request).execute()
            if (response.code() == HttpURLConnection.HTTP_OK) {
                response.body()?.string()
                callback.invoke(1)
            }
            if (!response.isSuccessful) {
                response.close()
                throw IllegalStateException("server status error")
            }
            response.close()
        }
    }

    /**
     * Params are built before the async block, so if the block is re-run, every attempt sends the
     * same timestamp; no result is reported back.
     */
    fun sendGameNativeAdClick(url: String, type: Int) {
        val params = HashMap<String, Any>()
        params["time"] = System.currentTimeMillis()
        params["url"] = url
        params["type"] = type

        doAsyncWithRetry {
            val request = Request.Builder()
                .post(RequestBody.create(MediaType.parse("application/json"), params.toJson()))
                .url(NetConstants.URL_GAME_NATIVE_AD_CLICK)
                .build()

            val response = NetClient.ownOkHttpClient.newCall(request).execute()
            if (!response.isSuccessful) {
                response.close()
                throw IllegalStateException("server status error")
            }
            response.close()
        }
    }

    fun insertReport(url: String) {
        // Starts the worker before adding, so wakeUp() always has a thread to notify; empty URLs
        // still start it but are never queued.
        initial()
        if (url.isNotEmpty()) {
            contentReportQueue.add(url)
            contentReportThread.wakeUp()
        }
    }

    fun sendItemClick(id: String, title: String, detailUrl: String, request_id: String) {
        initial()
        doAsyncWithRetry {
            // Built inside the block, so "time" is taken again on each attempt.
            val params = HashMap<String, Any>()
            params["id"] = id
            params["time"] = System.currentTimeMillis()
            params["request_id"] = request_id
            params["title"] = title
            params["detail_url"] = detailUrl

            handleSendClickEvent(params)
        }
    }

    private fun handleSendClickEvent(params: HashMap<String, Any>) {
        val request = Request.Builder()
            .post(
                RequestBody.create(
                    MediaType.parse("application/json"),
                    params.toJson()
                )
            )
            .url(NetConstants.URL_CONTENT_CLICK_REPORT)
            .build()

        val response = NetClient.ownOkHttpClient.newCall(request).execute()
        // Closed before the status check; isSuccessful reads only the status code, which stays
        // available after close.
        response.close()

        if (response.isSuccessful) {
            Logger.e(tag, "百度内容点击上报成功: ${params.toJson()}")
        } else {
            throw IllegalStateException("server status error")
        }
    }

    // Sends queued monitoring URLs one by one; waits for wakeUp() while the queue is empty.
    private class ContentReportThread : Thread() {

        /**
         * Monitor used only for the wait/notify handshake with wakeUp().
         */
        private val lock = Object()

        override fun run() {
            while (true) {
                if (contentReportQueue.isEmpty()) {
                    try {
                        synchronized(lock) {
                            // Re-checked under the lock: if an add happened after the outer check,
                            // waiting now would sleep with work queued. A notify cannot slip in
                            // between, because wakeUp needs the lock that wait() releases.
                            if (contentReportQueue.isEmpty()) lock.wait()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    // poll() returns null if another consumer emptied the queue, hence the null
                    // check.
                    val url = contentReportQueue.poll()
                    if (!url.isNullOrEmpty()) {
                        try {
                            val request = Request.Builder()
                                .url(url)
                                .build()
                            // A plain GET whose status is only logged, never checked; any failure
                            // is logged and the URL is dropped, not re-queued.
                            val response = NetClient.netOkHttpClient.newCall(request).execute()
                            Logger.e(tag, "内容监测上报事件: $url : ${response.code()}")
                            response.close()
                        } catch (e: Exception) {
                            e.printStackTrace()
                            Logger.e(tag, "内容监测上报异常: $url : ${e.message}")
                        }
                    }
                }
            }
        }

        fun wakeUp() {
            synchronized(lock) {
                // notify() wakes at most the one waiting worker; if it is not waiting, its next
                // loop still sees the queued URL.
                lock.notify()
            }
        }
    }
}
