// Stand-in for the host SDK's touch hand-over: the host's activity passes its touch events on.
package com.valvinor.tinysdk

import android.view.MotionEvent

interface KeyTouchEvent {
    fun dispatchTouchEvent(ev: MotionEvent?): Boolean
}
