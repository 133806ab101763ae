/*
 * Device identifiers nested in DeviceParams.udid; the four constructor ids are required strings.
 */
package com.valvinor.content.content.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class UDIDParams(
    @SerializedName("idfa") val idfa: String,
    @SerializedName("imei") val imei: String,
    @SerializedName("androidId") val androidId: String,
    @SerializedName("oaid") val oaid: String
) : Serializable {
    /**
     * The remaining ids are optional; they stay null, and Gson's default settings omit them, until
     * assigned.
     */
    @SerializedName("mac") var mac: String? = null
    @SerializedName("imeiMd5") var imeiMd5: String? = null
    @SerializedName("oaidMd5") var oaidMd5: String? = null
    @SerializedName("outerUid") var outerUid: String? = null
}
