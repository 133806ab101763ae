// The example host: does the host SDK's part under Robolectric, which stands in for Android. It
// loads the content module by name, as the host does, and prints what each job gives.
package com.valvinor.example

import android.app.Application
import android.content.Context
import com.valvinor.content.network.CommonInterceptor
import com.valvinor.tinysdk.IContent
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import kotlin.system.exitProcess

const val CONTENT_CLASS = "com.valvinor.content.SDKContent"
const val APP_ID = "example-app"

/** Loads the content module by its class name, as the host SDK does. */
fun loadContent(): IContent =
    Class.forName(CONTENT_CLASS).getDeclaredConstructor().newInstance() as IContent

@RunWith(RobolectricTestRunner::class)
class ExampleHost {
    @Test
    fun run() {
        val app: Application = RuntimeEnvironment.getApplication()
        val content = loadContent()
        println("version: ${content.version()}")
        content.init(app, APP_ID)
        val prefs = app.getSharedPreferences("StarContentPreferences", Context.MODE_PRIVATE)
        println("uid: ${prefs.getString("UID", null)}")
        println("common params: ${CommonInterceptor.commonParams}")
    }
}

fun main() {
    val result = JUnitCore.runClasses(ExampleHost::class.java)
    result.failures.forEach { println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}
