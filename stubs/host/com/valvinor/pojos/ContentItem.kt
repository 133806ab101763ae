// Stand-in for the host SDK's feed item, as the content server sends it.
package com.valvinor.pojos

class ContentItem {
    var type: String? = null
    var contentNews: Content? = null
    var contentImage: Content? = null
    var contentVideo: Content? = null
    var request_id: String? = null

    class Content {
        var id: String? = null
        var title: String? = null
        var detailUrl: String? = null
        var catId: Int? = null
        var impressionUrls: List<String>? = null
    }
}
