/*
 * Holds SDK-wide state: the application and app id set by StarContent, a debug flag, the current
 * activity and the screen size.
 */
package com.valvinor.content.config

import android.app.Activity
import android.app.Application

internal object Config {
    lateinit var application: Application

    internal var appId: String = ""

    var debug = true

    private val cachedScreenHeight = 0

    private val cachedScreenWidth = 0

    val screenWidth: Int
        get() {
            // A zero cached value falls through to the application's current display metrics,
            // which are read on each access.
            return if (cachedScreenWidth != 0) {
                cachedScreenWidth
            } else {
                application.resources.displayMetrics.widthPixels
            }
        }

    val screenHeight: Int
        get() {
            return if (cachedScreenHeight != 0) {
                cachedScreenHeight
            } else {
                application.resources.displayMetrics.heightPixels
            }
        }

    internal var currentActivity: Activity? = null
}
