/*
 * Immutable, serializable width and height that Gson writes under the same keys.
 */
package com.valvinor.content.content.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ScreenSizeParams(
    @SerializedName("width") val width: Int,
    @SerializedName("height") val height: Int
) : Serializable
