/*
 * Initialises the SDK. Each call stores the app id and application in Config and initialises
 * CommonInterceptor. A one-time guarded step registers an activity tracker and initialises
 * StarNetwork. The tracker keeps Config.currentActivity pointing at the most recently created or
 * resumed activity.
 */
package com.valvinor.content

import android.app.Activity
import android.app.Application
import android.os.Bundle

import androidx.annotation.Keep

import com.valvinor.content.base.DefaultLifecycle
import com.valvinor.content.config.Config
import com.valvinor.content.network.CommonInterceptor
import com.valvinor.content.network.StarNetwork

import kotlin.jvm.JvmStatic

/**
 * 提供通用SDK初始化方法
 */
@Keep
object StarContent {
    @Volatile
    private var initialed = false

    @JvmStatic
    @Synchronized
    fun initialContent(application: Application, appId: String) {
        Config.apply {
            this.appId = appId
            this.application = application
        }
        initialCommonSource(application)
        CommonInterceptor.initial()
    }

    @Synchronized
    private fun initialCommonSource(application: Application) {
        if (!initialed) {
            initialed = true
            application.registerActivityLifecycleCallbacks(object : DefaultLifecycle() {
                override fun onActivityStopped(activity: Activity) {
                    // When activity A opens B, B resumes before A stops, so this check keeps A's
                    // stop from clearing B.
                    if (Config.currentActivity == activity) {
                        Config.currentActivity = null
                    }
                }

                override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                    // 记录下当前Activity
                    Config.currentActivity = activity
                }

                override fun onActivityResumed(activity: Activity) {
                    // 记录下当前Activity
                    Config.currentActivity = activity
                }
            })

            StarNetwork.initial(application)
        }
    }
}
