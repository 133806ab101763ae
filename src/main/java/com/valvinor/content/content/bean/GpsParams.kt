/*
 * Serializable location fix holding coordinate type, latitude, longitude and timestamp, each under
 * its own JSON name and zero by default.
 */
package com.valvinor.content.content.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class GpsParams : Serializable {
    @SerializedName("coordinateType") var coordinateType: Int = 0
    @SerializedName("latitude") var latitude: Double = 0.0
    @SerializedName("longitude") var longitude: Double = 0.0
    @SerializedName("timestamp") var timestamp: Long = 0
}
