/*
 * Loads a page of content items for an IContent.Listener by posting one or two signed JSON
 * requests to the content endpoint. Category ids under key 1 go to an image request, and every
 * other key goes to a blended request. Each OkHttp callback parses its response on a background
 * queue, stores non-ad items in the image or blend list, then reports to checkRequestComplete.
 * Once every request sent for the load has reported, that method merges the lists, drops items
 * whose title hash was seen recently and delivers on the main thread. loadingState blocks a new
 * load until the current one has delivered.
 */
package com.valvinor.content.content

import com.valvinor.content.config.Config
import com.valvinor.content.content.bean.ContentParams
import com.valvinor.content.content.bean.ContentRequest
import com.valvinor.content.content.bean.ContentTypeInfo
import com.valvinor.content.network.CommonInterceptor
import com.valvinor.content.network.NetClient
import com.valvinor.content.network.NetConstants
import com.valvinor.content.utils.Logger
import com.valvinor.content.utils.doInBackQueue
import com.valvinor.content.utils.doInMain
import com.valvinor.content.utils.md5
import com.valvinor.content.utils.toJson
import com.valvinor.content.content.bean.ContentResult
import com.valvinor.content.content.bean.StarContentResult
import com.valvinor.pojos.ContentItem
import com.valvinor.tinysdk.IContent
import com.google.gson.Gson
import java.io.IOException
import java.util.UUID
import kotlin.random.Random
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

/**
 * params maps a content type key to category ids, where key 1 selects the image request; requestId
 * is sent with every request and stamped onto returned items.
 */
class StarContentLoader(private val params: Map<Long, List<Int>>, val requestId: String) {

    /**
     * The generated request id is a random UUID with its dashes removed, giving 32 hex characters.
     */
    constructor(params: Map<Long, List<Int>>) : this(params, UUID.randomUUID().toString().replace("-", ""))

    val tag = StarContentLoader::class.java.simpleName
    /**
     * True from the start of a load until checkRequestComplete delivers; a load started meanwhile
     * is rejected with an error.
     */
    private var loadingState = false
    /**
     * True only when both the image and the blended request are sent, so delivery waits for two
     * reports.
     */
    private var doubleRequest = false
    /**
     * Title hashes of delivered items; resetLoadState does not clear it, so repeats are filtered
     * across pages.
     */
    private val recentItemIds = ArrayList<String>()
    private val imageContentItems = ArrayList<ContentItem>()
    private val blendContentItems = ArrayList<ContentItem>()

    /**
     * Counts reports of the current load, whether they carry items or an error.
     */
    private var requestCompleted = 0

    private fun requestContentData(page: Int, callback: IContent.Listener) {
        // Errors from these checks reach the callback synchronously on the calling thread, while
        // results are posted to the main thread.
        if(params.isEmpty()){
            callback.onError("Parameter cannot be empty.")
            return
        }
        if (loadingState) {
            callback.onError("Loading is in progress. Please try again later.")
            return
        }
        loadingState = true
        // resetLoadState clears doubleRequest, so it must run before doubleRequest is computed
        // below.
        resetLoadState()
        // Example: keys {1, 3} send a pair of requests, {1} alone sends only the image request,
        // and {3, 5} only the blended one.
        doubleRequest = params.containsKey(1) && params[1] != null && params.size>1
        if(!params.containsKey(1) || params[1] == null){
            requestContentFeeds(page, callback, params)
            return
        }
        requestImageFeeds(page, callback, params[1])
        if (params.size > 1) {
            requestContentFeeds(page, callback, params)
        }
    }

    @Synchronized
    private fun resetLoadState() {
        imageContentItems.clear()
        blendContentItems.clear()
        doubleRequest = false
        requestCompleted = 0
    }

    @Synchronized
    fun checkRequestComplete(contentRequestListener: IContent.Listener, message: String = "unknown") {
        requestCompleted++
        val resultList = ArrayList<ContentItem>()
        // The first report of a pair matches neither branch, leaving loadingState true so nothing
        // is delivered yet.
        if(doubleRequest && requestCompleted >= 2){
            if(imageContentItems.size > 0 && blendContentItems.size > 0){
                for (contentItem in imageContentItems) {
                    // nextInt(size) picks an index below the growing list's size, so each image
                    // item lands before at least one blend item; 20 blend and 10 image items give
                    // 30 mixed items.
                    blendContentItems.add(Random.nextInt(blendContentItems.size), contentItem)
                }
            } else {
                // If either list is empty, the result is the image items followed by the blend
                // items.
                resultList.addAll(imageContentItems)
            }
            resultList.addAll(blendContentItems)
            loadingState = false
        } else if (!doubleRequest){
            resultList.addAll(imageContentItems)
            resultList.addAll(blendContentItems)
            loadingState = false
        }
        // loadingState doubles as the "deliver now" flag. A single request always delivers, its
        // items or its message; a pair delivers once both have reported.
        if(!loadingState){
            // The filter records each kept id as it goes, so two items with the same title in one
            // batch keep only the first.
            val filteredList = resultList.filter {
                val id = getID(it)
                if(recentItemIds.contains(id))
                    false
                else{
                    recentItemIds.add(id)
                    true
                }
            }
            recentItemIds.addAll(filteredList.map { getID(it) })
            if (recentItemIds.size > 100) {
                // Example: 130 ids give removeSize 30, and every occurrence of the first 30 ids is
                // removed, keeping the newest ones.
                val removeSize = recentItemIds.size - 100
                val list = ArrayList(recentItemIds.subList(0, removeSize))
                recentItemIds.removeAll(list)
            }
            // An empty list after filtering becomes an error carrying the message of the report
            // that completed the load.
            doInMain {
                if (filteredList.isNotEmpty()) {
                    contentRequestListener.onSuccess(filteredList)
                } else {
                    contentRequestListener.onError(message)
                }
            }
        }
    }

    private fun getID(item: ContentItem): String {
        // A missing title hashes as "0" and an unknown type as "null", so such items share one id
        // and only the first survives filtering.
        val title = when (item.type) {
            "news" -> item.contentNews?.title ?: "0"
            "image" -> item.contentImage?.title ?: 0L
            "video" -> item.contentVideo?.title ?: 0L
            else -> "null"
        }
        return md5(title.toString())
    }

    private fun requestImageFeeds(page: Int, contentRequestListener: IContent.Listener, list: List<Int>?) {
        // Only reached with the non-null list for key 1; a null list returns without reporting.
        if(list == null) return
        // Without a uid in the common params nothing is sent, but the request still reports so the
        // pair counter can finish.
        if(!CommonInterceptor.commonParams.has("uid")){
            checkRequestComplete(contentRequestListener, "Common params is empty!")
            return
        }
        val map = HashMap<String, Any>()
        map["key_common"] = CommonInterceptor.commonParams
        map["requestId"] = requestId
        val timeStamp = System.currentTimeMillis()
        map["timestamp"] = timeStamp
        map["signature"] = requestSignature(timeStamp.toString())
        val contentParams = ContentParams(IMAGE_PAGE_SIZE, page, 0)
        contentParams.catIds = list.toTypedArray()
        contentParams.contentType = 1
        // Sets the shared gps params' timestamp, in seconds, before they are embedded in the
        // request.
        ContentInitial.gpsParams.timestamp = System.currentTimeMillis() / 1000
        val request = ContentRequest(ContentInitial.gpsParams, ContentInitial.deviceParams, ContentInitial.networkParams, contentParams)
        map["data"] = request

        val builder = Request.Builder().url(NetConstants.URL_CONTENT).post(
            RequestBody.create(
            MediaType.parse("application/json"), map.toJson()))
        // TYPE_IMAGE tells the callback to store its items in imageContentItems.
        NetClient.contentOkHttpClient.newCall(builder.build()).enqueue(RequestCallback(TYPE_IMAGE, contentRequestListener))
    }

    private fun requestContentFeeds(page: Int, contentRequestListener: IContent.Listener, params: Map<Long, List<Int>>) {
        if(!CommonInterceptor.commonParams.has("uid")){
            checkRequestComplete(contentRequestListener, "Common params is empty!")
            return
        }
        val map = HashMap<String, Any>()
        map["key_common"] = CommonInterceptor.commonParams
        map["requestId"] = requestId
        val timeStamp = System.currentTimeMillis()
        map["timestamp"] = timeStamp
        map["signature"] = requestSignature(timeStamp.toString())
        val contentParams = ContentParams(BLEND_PAGE_SIZE, page, 0)
        contentParams.contentTypeInfos = ArrayList<ContentTypeInfo>().apply {
            for (entry in params) {
                // Key 1 is skipped because its ids go to the image request.
                if(entry.key != 1L) add(ContentTypeInfo(entry.key, entry.value))
            }
        }
        ContentInitial.gpsParams.timestamp = System.currentTimeMillis() / 1000
        val request = ContentRequest(ContentInitial.gpsParams, ContentInitial.deviceParams, ContentInitial.networkParams, contentParams)
        map["data"] =  request

        val builder = Request.Builder().url(NetConstants.URL_CONTENT).post(RequestBody.create(
            MediaType.parse("application/json"), map.toJson()))
        NetClient.contentOkHttpClient.newCall(builder.build()).enqueue(RequestCallback(TYPE_BLEND, contentRequestListener))
    }

    // md5 over slices of the uid and timestamp combined with the app id
    private fun requestSignature(timeStamp: String): String {
        // Needs a uid of at least four characters and a timestamp of at least nine digits.
        // Example: uid "abcdefgh" and timestamp "1234567890123" give "gh" + "456789" + appId +
        // "efgh" + "7890123" before hashing.
        val uid = CommonInterceptor.uid
        val prefix = uid.substring(uid.length - 2)
        val suffix = timeStamp.substring(3, 9)
        val uidSuffix = uid.substring(4)
        val timeStampSuffix = timeStamp.substring(6)
        val res = prefix + suffix + Config.appId + uidSuffix + timeStampSuffix
        Logger.e(tag, "TimeStamp: $timeStamp")
        return md5(res)
    }

    /**
     * Inner class so it can reach the loader's lists and checkRequestComplete; type is TYPE_IMAGE
     * or TYPE_BLEND.
     */
    inner class RequestCallback(val type: Int, val contentRequestListener: IContent.Listener): Callback{
        override fun onFailure(call: Call, exception: IOException) {
            exception.printStackTrace()
            Logger.e(tag, "请求百度内容接口失败: $exception")
            doInBackQueue {
                // checkRequestComplete and handleContentResult are synchronized on the loader, so
                // reports from the two callbacks do not interleave.
                checkRequestComplete(contentRequestListener, exception.message ?: "IOException")
            }
        }

        override fun onResponse(call: Call, response: Response) {
            Logger.e(tag, "请求百度内容接口成功: ${response.code()}")
            doInBackQueue {
                // Replaced only when the server returns a non-200 code or no data; parse failures
                // and empty item lists report this default.
                var message = "The returned result is empty."
                try {
                    val result = response.body()?.byteStream()?.reader()?.readText()
                    if (result.isNullOrEmpty()) {
                        Logger.e(tag, "请求百度内容接口失败，返回结果为空！")
                    } else {
                        val starContentResult = Gson().fromJson(result, StarContentResult::class.java)
                        if(starContentResult.code != 200 || starContentResult.data == null){
                            message = starContentResult.msg ?: "unknown"
                        } else {
                            try {
                                // The data field is turned back into a string and parsed a second
                                // time as ContentResult.
                                val contentResult = Gson().fromJson(starContentResult.data.toString(), ContentResult::class.java)
                                StarContentFragment.userStatus = contentResult.allow_click
                                // A null item list throws here and is caught below, so the
                                // response is reported with no items.
                                contentResult.items!!.forEach {
                                    it.request_id = requestId
                                }
                                // Items are stored only when the base response code is 200 and the
                                // list is non-empty.
                                if(contentResult.baseResponse?.code == 200 &&
                                    !contentResult.items.isNullOrEmpty()){
                                    handleContentResult(type, contentResult.items ?: ArrayList())
                                } else {
                                    Logger.e(tag, "请求百度内容接口失败，返回结果异常: ${contentResult.baseResponse?.code} : ${contentResult.baseResponse?.msg}")
                                }
                            } catch (e: Exception) {
                                e.printStackTrace()
                                Logger.i(tag, "请求百度内容接口失败，解析结果异常: $e")
                            }
                        }
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                }
                // Runs after every outcome, including thrown errors, so the load is not left
                // waiting for this request.
                checkRequestComplete(contentRequestListener, message)
            }
        }
    }

    @Synchronized
    fun handleContentResult(type: Int, contentItemList: List<ContentItem>){
        val resultContentItems = contentItemList.filter {
            it.type != "ad"
        }
        // Any type other than TYPE_IMAGE goes into the blend list.
        if(type == TYPE_IMAGE){
            imageContentItems.addAll(resultContentItems)
        } else {
            blendContentItems.addAll(resultContentItems)
        }
    }

    /**
     * Public entry point; the wrapper logs each error message before passing it on.
     */
    fun loadContent(page: Int, callback: IContent.Listener) {
        requestContentData(page, object : IContent.Listener {
            override fun onSuccess(list: List<ContentItem>) {
                callback.onSuccess(list)
            }

            override fun onError(message: String) {
                Logger.e(tag, message)
                callback.onError(message)
            }
        })
    }

    companion object{
        /**
         * Page sizes given to ContentParams for the image and blended requests.
         */
        const val IMAGE_PAGE_SIZE = 10
        const val BLEND_PAGE_SIZE = 20

        /**
         * Tags carried by RequestCallback to choose the list in handleContentResult.
         */
        const val TYPE_IMAGE = 96
        const val TYPE_BLEND = 97
    }
}
