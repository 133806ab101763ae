// Stand-in for the host SDK's ad callbacks, implemented by the host's activity.
package com.valvinor.tinysdk

interface IAdListener {
    fun rewardedVideo()
    fun interstitial()
}
