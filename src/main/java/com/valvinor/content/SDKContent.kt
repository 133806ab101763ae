/*
 * Implements the content interface by handing initialisation to StarContent, keeping one
 * StarContentLoader per activity and parameter set, and passing item show and click events to
 * StarContentReportHelper. A loader stays in loaderMap until its activity is destroyed, when a
 * lifecycle listener removes its entry.
 */
package com.valvinor.content

import android.app.Activity
import android.app.Application

import com.google.gson.Gson
import com.valvinor.content.content.StarContentLoader
import com.valvinor.content.content.StarContentReportHelper
import com.valvinor.content.network.NetConstants
import com.valvinor.tinysdk.IContent

internal class SDKContent : IContent {
    override fun version() = NetConstants.SDK_VERSION

    override fun init(app: Application, appId: String) {
        StarContent.initialContent(app, appId)
    }

    data class LoaderKey(val activity: Activity, val params: Map<Long, List<Int>>) {
        override fun equals(other: Any?): Boolean {
            if (other is LoaderKey)
                // Params are compared by their Gson JSON text, so two maps with equal entries in
                // the same iteration order match.
                return this.activity == other.activity && Gson().toJson(this.params) == Gson().toJson(other.params)
            return false
        }

        override fun hashCode(): Int {
            return activity.hashCode() + params.hashCode()
        }
    }

    val loaderMap = HashMap<LoaderKey, StarContentLoader>()
    override fun load(
        activity: Activity,
        params: Map<Long, List<Int>>,
        page: Int,
        listener: IContent.Listener
    ) {
        val key = LoaderKey(activity, params)
        val loader = loaderMap[key]
            ?: let {

                // This object is not stored anywhere, but its init registers it with the
                // application, which keeps it alive until the activity's destroy event removes the
                // map entry.
                object : ActivityLifecycle(activity) {
                    override fun onDestroy() {
                        super.onDestroy()
                        loaderMap.remove(key)
                    }
                }
                StarContentLoader(params).apply {
                    loaderMap[key] = this
                }
            }
        loader.loadContent(page, listener)
    }

    override fun onItemShow(urls: List<String>?) {
        // A null list reports nothing, and each URL is reported on its own.
        urls?.forEach {
            StarContentReportHelper.insertReport(it)
        }
    }

    override fun onItemClick(id: String, title: String, detailUrl: String, request_id: String) {
        StarContentReportHelper.sendItemClick(id, title, detailUrl, request_id)
    }
}
