/*
 * Status code and message returned inside a content result's baseResponse.
 */
package com.valvinor.content.content.bean

import com.google.gson.annotations.SerializedName

data class ContentResponse(
    @SerializedName("code") val code: Int,
    @SerializedName("msg") val msg: String
) {

}
