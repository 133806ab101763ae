/*
 * Paging and filter options of a content request, written by Gson under the listed JSON keys.
 */
package com.valvinor.content.content.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ContentParams(
    @SerializedName("pageSize") val pageSize: Int,
    @SerializedName("pageIndex") val pageIndex: Int,
    @SerializedName("listScene") val listScene: Int
) : Serializable {

    /**
     * Optional filters stay null until set; by default Gson omits null fields.
     */
    @SerializedName("contentTypeInfos") var contentTypeInfos: List<ContentTypeInfo>? = null
    @SerializedName("minPicCount") var minPicCount: Int? = null
    @SerializedName("catIds") var catIds: Array<Int>? = null
    @SerializedName("contentType") var contentType: Int? = null
    @SerializedName("showAd") var showAd: Int = 0

    /**
     * These start empty, not null, so they are always sent as empty arrays or strings.
     */
    @SerializedName("keywords") var keywords: List<String> = ArrayList()
    @SerializedName("catKeywords") var catKeywords: List<String> = ArrayList()
    @SerializedName("title") var title: String = ""
    @SerializedName("city") var city: String = ""


}
