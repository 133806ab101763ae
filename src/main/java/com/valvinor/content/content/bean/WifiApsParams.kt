/*
 * Carries one Wi-Fi access point's MAC, name, signal strength and connection state; every field
 * starts null, and Gson leaves null fields out of its output by default.
 */
package com.valvinor.content.content.bean

import com.google.gson.annotations.SerializedName

import java.io.Serializable

class WifiApsParams : Serializable {
    @SerializedName("apMac")
    var apMac: String? = null

    @SerializedName("apName")
    var apName: String? = null

    @SerializedName("rssi")
    var rssi: Int? = null

    @SerializedName("isConnected")
    var isConnected: Boolean? = null
}
