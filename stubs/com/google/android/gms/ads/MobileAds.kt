// Stand-in for Google Mobile Ads (AdMob): no ad network; the rewarded video is a plain stand-in
// that loads at once and, when shown, reports the reward (see reward/RewardedVideoAd.kt).
package com.google.android.gms.ads

import android.content.Context
import com.google.android.gms.ads.reward.RewardedVideoAd

object MobileAds {
    /**
     * Does nothing here, unlike the real SDK.
     */
    @JvmStatic
    fun initialize(context: Context, applicationCode: String) {}

    @JvmStatic
    fun getRewardedVideoAdInstance(context: Context): RewardedVideoAd = RewardedVideoAd()
}

class AdRequest private constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }
}
