/*
 * Content reply parsed by Gson; through its no-argument constructor, absent keys keep these
 * defaults, so items may be null.
 */
package com.valvinor.content.content.bean

import com.google.gson.annotations.SerializedName
import com.valvinor.pojos.ContentItem

class ContentResult {

    @SerializedName("baiduid") val baiduid: String?=null

    @SerializedName("items") var items: List<ContentItem>? = null
    @SerializedName("baseResponse") val baseResponse: ContentResponse? = null
    @SerializedName("allow_click") var allow_click: Int = 0
}
