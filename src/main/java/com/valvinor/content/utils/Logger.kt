/*
 * Thin wrappers that pass each tag with its message, or with a throwable, straight to
 * android.util.Log at the same level.
 */
package com.valvinor.content.utils

import android.util.Log

object Logger {
    fun v(tag: String, message: String) {
        Log.v(tag, message)
    }

    fun i(tag: String, message: String) {
        Log.i(tag, message)
    }

    fun e(tag: String, message: String) {
        Log.e(tag, message)
    }

    fun w(tag: String, message: String) {
        Log.w(tag, message)
    }

    fun w(tag: String, throwable: Throwable) {
        Log.w(tag, throwable)
    }
}
