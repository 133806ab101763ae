/*
 * Checks that init creates a uid, stores it in the StarContentPreferences file, and puts it with
 * the app id into CommonInterceptor's common params. It also checks that a second module instance
 * keeps that same uid.
 */
package com.valvinor.content

import android.content.Context
import com.valvinor.content.network.CommonInterceptor
import com.valvinor.example.APP_ID
import com.valvinor.example.loadContent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class StartUpTest {
    @Test
    fun initKeepsOneUidInPreferencesAndCommonParams() {
        val app = RuntimeEnvironment.getApplication()
        val content = loadContent()
        // version() answers before any init.
        assertEquals("1.12", content.version())
        content.init(app, APP_ID)
        val uid = app.getSharedPreferences("StarContentPreferences", Context.MODE_PRIVATE).getString("UID", null)
        assertTrue(!uid.isNullOrBlank())
        assertEquals(uid, CommonInterceptor.commonParams["uid"].asString)
        assertEquals(APP_ID, CommonInterceptor.commonParams["app_id"].asString)
        // A new instance initialised again must reuse the stored uid rather than make a new one.
        loadContent().init(app, APP_ID)
        assertEquals(uid, CommonInterceptor.uid)
    }
}
