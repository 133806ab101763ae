/*
 * Generic reply envelope whose data stays an untyped JsonObject; code defaults to -1 when the key
 * is absent.
 */
package com.valvinor.content.content.bean

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

data class StarContentResult(
    @SerializedName("msg") val msg: String? = null,
    @SerializedName("code") val code: Int = -1,
    @SerializedName("i_version") val iVersion: String? = null,
    @SerializedName("data") val data: JsonObject? = null
)
