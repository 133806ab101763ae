package com.valvinor.content.network

import android.os.Build
import okhttp3.Interceptor
import okhttp3.Response

/**
 * Sets the User-Agent of every request: the SDK and system versions, the device, and the lang,
 * screen, dpi and location that StarNetwork read at start-up.
 */
object UAInterceptor : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val userAgent = "StarContent/${NetConstants.SDK_VERSION} (Android ${Build.VERSION.RELEASE}; " +
                "${Build.BRAND} ${Build.MODEL}; lang=${StarNetwork.lang}; screen=${StarNetwork.screen}; " +
                "dpi=${StarNetwork.dpi}; location=${StarNetwork.location})"
        return chain.proceed(chain.request().newBuilder().header("User-Agent", userAgent).build())
    }
}
