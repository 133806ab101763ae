/*
 * Scopes Android activity lifecycle callbacks to one activity. It registers itself with that
 * activity's application when constructed. It then forwards start, resume, pause, stop and destroy
 * events to the open hooks only when they concern that activity, and unregisters itself once that
 * activity is destroyed.
 */
package com.valvinor.content

import android.app.Activity
import android.app.Application
import android.os.Bundle

open class ActivityLifecycle(private val activity: Activity?) :
    Application.ActivityLifecycleCallbacks {
    init {
        // A null activity skips registration, so no hook ever runs.
        activity?.application?.registerActivityLifecycleCallbacks(this)
    }

    final override fun onActivityCreated(act: Activity, savedInstanceState: Bundle?) {

    }

    final override fun onActivityStarted(act: Activity) {
        if (activity == act) onStart()
    }

    open fun onStart() {

    }

    final override fun onActivityResumed(act: Activity) {
        if (activity == act) onResume()
    }

    open fun onResume() {

    }

    final override fun onActivityPaused(act: Activity) {
        if (activity == act) onPause()
    }

    open fun onPause() {

    }

    final override fun onActivityStopped(act: Activity) {
        if (activity == act) onStop()
    }

    open fun onStop() {

    }

    final override fun onActivityDestroyed(act: Activity) {
        if (activity == act) {
            // Unregistering before onDestroy means the application stops holding this object once
            // its activity is gone.
            activity.application.unregisterActivityLifecycleCallbacks(this)
            onDestroy()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {

    }

    open fun onDestroy() {

    }
}
