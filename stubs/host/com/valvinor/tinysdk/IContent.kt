// Stand-in for the host SDK's content interface, which the host hands in: only the members called here.
package com.valvinor.tinysdk

import android.app.Activity
import android.app.Application
import com.valvinor.pojos.ContentItem

interface IContent {
    fun version(): String
    fun init(app: Application, appId: String)
    fun load(activity: Activity, params: Map<Long, List<Int>>, page: Int, listener: Listener)
    fun onItemShow(urls: List<String>?)
    fun onItemClick(id: String, title: String, detailUrl: String, request_id: String)

    interface Listener {
        fun onSuccess(list: List<ContentItem>)
        fun onError(message: String)
    }
}
