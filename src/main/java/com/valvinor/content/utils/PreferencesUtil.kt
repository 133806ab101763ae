/*
 * Reads and writes strings in one named SharedPreferences file, opened with MODE_MULTI_PROCESS on
 * every call.
 */
package com.valvinor.content.utils

import android.content.Context

import com.valvinor.content.config.Config

object PreferencesUtil {
    private const val sharedPreferencesName = "StarContentPreferences"

    /**
     * commit writes synchronously and returns whether it succeeded; a null value removes the key.
     */
    fun insertString(key: String?, value: String? = null): Boolean {
        return Config.application.getSharedPreferences(
            sharedPreferencesName,
            Context.MODE_MULTI_PROCESS
        )
            .edit().putString(key, value).commit()
    }

    /**
     * Returns the given default, null unless supplied, when the key is absent.
     */
    fun requestString(key: String?, value: String? = null): String? {
        return Config.application.getSharedPreferences(
            sharedPreferencesName,
            Context.MODE_MULTI_PROCESS
        )
            .getString(key, value)
    }
}
