/*
 * Holds one user-activity record on a piece of content. Gson reads and writes it under the
 * snake_case keys, and toMap gives the same fields as a plain map whose keys match those
 * SerializedName values.
 */
package com.valvinor.content.content.bean

import com.google.gson.annotations.SerializedName

class UserAction {
    /**
     * 操作时长
     */
    @SerializedName("time")
    var time: Long = 0

    @SerializedName("from")
    var from: String = ""

    /**
     * 标题
     */
    @SerializedName("title")
    var title: String = ""

    @SerializedName("ad_url")
    var ad_url: String = ""

    @SerializedName("jump_url")
    var jump_url: String = ""

    /**
     * 信息留存时长
     */
    @SerializedName("retention_time")
    var retention_time: Long = 0

    /**
     * 点击次数
     * 数组的size为点击总次数，每个元素是一次点击的时间
     */
    @SerializedName("click_times")
    val click_times: ArrayList<Long> = arrayListOf()

    /**
     * 滑动次数
     */
    @SerializedName("scroll_times")
    val scroll_times: ArrayList<Long> = arrayListOf()

    /**
     * The two lists go into the map as references, so a click appended to click_times later also
     * shows in a map built earlier.
     */
    fun toMap() = hashMapOf<String, Any>(
        "time" to time,
        "from" to from,
        "title" to title,
        "ad_url" to ad_url,
        "jump_url" to jump_url,
        "retention_time" to retention_time,
        "click_times" to click_times,
        "scroll_times" to scroll_times,
    )
}
