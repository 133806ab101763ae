/*
 * Network part of a content request: address, connection and operator codes are required.
 */
package com.valvinor.content.content.bean

import com.google.gson.annotations.SerializedName
import okhttp3.Cookie
import java.io.Serializable

class NetworkParams(
    @SerializedName("ipv4") val ipv4: String,
    @SerializedName("connectionType") val connectionType: Int,
    @SerializedName("operatorType") val operatorType: Int
) : Serializable {

    /**
     * The cookie field holds an OkHttp Cookie object; all three stay null unless set.
     */
    @SerializedName("cookie") var cookie: Cookie? = null
    @SerializedName("wifiAps") var wifiAps: WifiApsParams? = null
    @SerializedName("cellularId") var cellularId: String? = null
}
