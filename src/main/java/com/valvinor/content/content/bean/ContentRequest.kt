/*
 * Request body nesting the gps, device, network and content parameter objects under their own JSON
 * keys.
 */
package com.valvinor.content.content.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ContentRequest(
    @SerializedName("gps") var gps: GpsParams,
    @SerializedName("device") val device: DeviceParams,
    @SerializedName("network") val network: NetworkParams,
    @SerializedName("contentParams") val contentParams: ContentParams
) : Serializable {
    /**
     * Both ids default to empty strings, not null.
     */
    @SerializedName("baiduid") var baiduid: String = ""
    @SerializedName("cuid") var cuid: String = ""
}
