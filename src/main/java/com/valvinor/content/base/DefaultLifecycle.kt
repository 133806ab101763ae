/*
 * Supplies empty bodies for every activity lifecycle callback, so subclasses such as the tracker
 * in StarContent override only the events they need and ignore the rest.
 */
package com.valvinor.content.base

import android.app.Activity
import android.app.Application
import android.os.Bundle

open class DefaultLifecycle : Application.ActivityLifecycleCallbacks {
    override fun onActivityPaused(activity: Activity) {

    }

    override fun onActivityStarted(activity: Activity) {
    }

    override fun onActivityDestroyed(activity: Activity) {
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
    }

    override fun onActivityStopped(activity: Activity) {
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
    }

    override fun onActivityResumed(activity: Activity) {
    }
}
