package com.valvinor.content.content

import android.app.Activity
import android.webkit.JavascriptInterface

/**
 * js bridge that lets the page close its hosting activity
 */
class JsClose(val activity: Activity) {
    /**
     * Called from page script on a binder thread, not the main thread.
     */
    @JavascriptInterface
    fun closeWindow() {
        // Ends the hosting activity whatever page is loaded.
        activity.finish()
    }
}
