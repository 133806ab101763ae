/*
 * Pairs a data type with its category ids inside ContentParams.contentTypeInfos.
 */
package com.valvinor.content.content.bean

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class ContentTypeInfo(
    @SerializedName("dataType") val dataType: Long,
    @SerializedName("catIds") val catIds: List<Int>
) : Serializable {

}
