package com.valvinor.content.content

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.valvinor.content.utils.doInMain
import com.valvinor.tinysdk.IAdListener

/**
 * js bridge that lets the page open a rewarded video or interstitial ad
 */
class JsOpen(
    val webView: WebView,
    val listener: IAdListener,
    val isReward: Boolean
) {
    /**
     * Runs on a JavaScript bridge thread, so WebView access is posted to the main thread.
     */
    @JavascriptInterface
    fun open() {
        // The report is posted asynchronously, so the ad listener below may be called before it is
        // sent.
        doInMain {
            // A null page URL is reported as this fixed placeholder text.
            val url = webView.url ?: "empyt"
            // 1 reports a rewarded ad, 2 an interstitial.
            StarContentReportHelper.sendGameNativeAdClick(url, if (isReward) 1 else 2)
        }
        if (isReward) {
            listener.rewardedVideo()
        } else {
            listener.interstitial()
        }
    }
}
