/*
 * Runs lambdas on the Android main thread, either at once or after a delay, or on one shared
 * background thread, and catches any throwable so that a failing task is logged instead of
 * escaping. Main-thread work goes through one Handler on the main looper. Background work goes
 * through a single-thread executor, so those tasks run one at a time in the order they were
 * submitted.
 */
package com.valvinor.content.utils

import android.os.Handler
import android.os.Looper
import com.valvinor.content.config.Config
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.FutureTask

private val mainHandle = Handler(Looper.getMainLooper())

fun getMainHandle() = mainHandle

fun doInMain(run: () -> Unit) {
    // In debug builds the caller's stack is captured now, so the log names who posted the task.
    val stackTrace = if(Config.debug)Thread.currentThread().stackTrace.map {"\t$it\r\n"} else null
    mainHandle.post {
        try {
            run()
        }catch (throwable: Throwable) {
            throwable.printStackTrace()
            if(Config.debug) Logger.e("doInMain", stackTrace.toString())
            else Logger.w("doInMain", throwable)
        }
    }
}

fun doInMainDelay(delay: Long, run: () -> Unit): Future<Unit> {
    val task = FutureTask<Unit> { run() }
    val stackTrace = if(Config.debug)Thread.currentThread().stackTrace.map {"\t$it\r\n"} else null
    mainHandle.postDelayed({
        if (!task.isCancelled) {
            try {
                task.run()
                // FutureTask.run stores a thrown exception instead of raising it, and get rethrows
                // it wrapped, which is what lets the catch below see it.
                task.get()
            }catch (throwable: Throwable) {
                throwable.printStackTrace()
                if(Config.debug) Logger.e("doInMainDelay", stackTrace.toString())
                else Logger.w("doInMainDelay", throwable)
            }
        }
    }, delay)
    return task
}


private val singleThreadPool = Executors.newSingleThreadExecutor()

fun doInBackQueue(callable: () -> Unit) {
    singleThreadPool.submit {
        try {
            callable()
        }catch (throwable: Throwable) {
            throwable.printStackTrace()
        }
    }
}

fun doAsyncWithRetry(retryTimes: Int = 3, run: () -> Unit) {
    singleThreadPool.submit {
        try {
            run()
        }catch (throwable: Throwable) {
            throwable.printStackTrace()
            if (retryTimes > 0) {
                // the wait before the next attempt grows as the remaining retries shrink
                doInMainDelay(15000L / retryTimes) {
                    doAsyncWithRetry(retryTimes - 1, run)
                }
            }
        }
    }
}
