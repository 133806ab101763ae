/*
 * Collects the API endpoint URLs, the RSA public key used by RsaInterceptor, and the SDK version
 * string. Every URL is built at compile time from SCHEME and HOST, so they all target one host.
 */
package com.valvinor.content.network

interface NetConstants {
    companion object {
        /**
         * Private, so it is visible only to the constants in this companion.
         */
        private const val SCHEME = "https"
        //域名
        const val HOST = "content-api.example"
        //Content
        const val URL_CONTENT = "$SCHEME://$HOST/api/v1/get_bd_info"
        //Content广告点击数据上报
        const val URL_CONTENT_AD_CLICK = "$SCHEME://$HOST/api/v1/bd_info/bd_ad_click_log"
        //Content词点击数据上报
        const val URL_CONTENT_CLICK_REPORT = "$SCHEME://$HOST/api/v1/bd_info/bd_word_click_log"
        //Content落地页UA数据上报
        const val URL_CONTENT_AD_PAGE_USER_ACTION = "$SCHEME://$HOST/api/v1/bd_info/ldp_ad_click_user_operation_log"
        //Star小游戏点击上报
        const val URL_STAR_GAME = "$SCHEME://$HOST/api/v1/star_game/redirect_home"
        //Star小游戏原生广告上报
        const val URL_GAME_NATIVE_AD_CLICK = "$SCHEME://$HOST/api/v1/star_game/game_inapp_ad_log"

        //RSA公钥
        const val RSA_PUBLIC = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDZqGNBNi1IOuIhKPrQGGgm04Qz\n" +
                "McdDER9h7pkOTRdI8fcQox/TVreFJvo4sjGKDJZW/7PVmCzvOvX4tV4HExDixgcN\n" +
                "BAk/g8LdlXgC7D92r3RZb3cXpC3Pj5ll9P9POib/wcuaKSS30Z8Qgq3ry0U8AWga\n" +
                "b8j5kFvFrrvY5KrwBQIDAQAB"

        //SDK版本
        const val SDK_VERSION = "1.12"
    }
}
