/*
 * Small helpers built on Config.application: Gson JSON serialization of any object, a check that
 * the current process is the app's main process, a touch listener that swallows rapid repeat taps,
 * and dp/sp to pixel conversion for fragments.
 */
package com.valvinor.content.utils

import android.annotation.SuppressLint
import android.app.ActivityManager
import android.content.Context
import android.graphics.PointF
import android.os.Process
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration

import androidx.fragment.app.Fragment

import com.google.gson.Gson
import com.valvinor.content.config.Config

import kotlin.math.abs

fun Any.toJson(): String {
    return Gson().toJson(this)
}

/**
 * The main process is the one whose name equals the package name. Other processes of the app, and
 * a missing ActivityManager, give false.
 */
fun checkMainProcess(): Boolean {
    val pid = Process.myPid()
    val activityManager = Config.application
        .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager?
    if (activityManager != null) {
        for (appProcess in activityManager.runningAppProcesses) {
            if (Config.application.packageName == appProcess.processName
                && appProcess.pid == pid
            ) {
                return true
            }
        }
    }
    return false
}

// Swallows touches that start within 800 ms of the last accepted release,
// unless the finger then moves beyond the touch slop.
@SuppressLint("ClickableViewAccessibility")
fun View.antiShakeTouchClick() {
    val configuration = ViewConfiguration.get(this.context)
    val touchSlop = configuration.scaledTouchSlop
    // This state lives in the listener's closure, so each view gets its own independent timer.
    var isBlockTouch = false
    val touchDownPosition = PointF()
    // Starting at 0 means the first touch is never blocked.
    var lastActionUpTime = 0L
    this.setOnTouchListener { _, motionEvent ->
        when (motionEvent.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                touchDownPosition.x = motionEvent.x
                touchDownPosition.y = motionEvent.y
                isBlockTouch = false
                val currentTime = System.currentTimeMillis()
                // Example: a release at 10000 ms and a press at 10500 ms gives 500 < 800, so the
                // gesture is blocked.
                if (currentTime - lastActionUpTime < 800) {
                    isBlockTouch = true
                }
                // Returning false lets the view's own handling receive every down event.
                false
            }

            MotionEvent.ACTION_MOVE -> {
                if (isBlockTouch) {
                    // Moving past the slop on either axis unblocks the gesture. It stays unblocked
                    // because the check runs only while blocked.
                    isBlockTouch =
                        !((abs(motionEvent.x - touchDownPosition.x) > touchSlop)
                                || abs((motionEvent.y - touchDownPosition.y)) > touchSlop)
                }
                // Returning true consumes the event, so the view's own click handling does not see
                // it.
                isBlockTouch
            }

            else -> {
                // This covers up, cancel and every other action. Only unblocked gestures refresh
                // the timestamp, so blocked taps do not extend the window.
                if (!isBlockTouch) {
                    lastActionUpTime = System.currentTimeMillis()
                }
                isBlockTouch
            }
        }
    }
}

/**
 * Adding 0.5 rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5 + 0.5, which becomes
 * 28.
 */
fun Fragment.dp2px(value: Int) =
    (value * context!!.resources.displayMetrics.density + 0.5).toInt()

fun Fragment.sp2px(value: Int) =
    (value * context!!.resources.displayMetrics.scaledDensity + 0.5f).toInt()
