/*
 * Device part of a content request; type codes, OS version and the nested udid ids are required.
 */
package com.valvinor.content.content.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class DeviceParams(
    @SerializedName("deviceType") val deviceType: Int,
    @SerializedName("osType") val osType: Int,
    @SerializedName("osVersion") val osVersion: String,
    @SerializedName("udid") val udid: UDIDParams
) : Serializable {
    /**
     * Optional; null values are omitted by Gson's default settings.
     */
    @SerializedName("model") var model: String? = null
    @SerializedName("vendor") var vendor: String? = null
    @SerializedName("screenSize") var screenSize: ScreenSizeParams? = null
}
