// Stand-in for AdMob's rewarded video: it loads at once and, when shown, reports opened, started,
// the reward, completed and closed. Its listener runs on the main looper, as on a phone.
package com.google.android.gms.ads.reward

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdRequest

class RewardedVideoAd internal constructor() {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: RewardedVideoAdListener? = null

    /** Whether a video is ready to show. */
    var isLoaded: Boolean = false
        private set

    fun setRewardedVideoAdListener(listener: RewardedVideoAdListener?) {
        this.listener = listener
    }

    /**
     * Ignores both arguments and never fails, unlike AdMob, which loads over the network and can
     * fail.
     */
    fun loadAd(adUnitId: String, request: AdRequest) {
        isLoaded = true
        mainHandler.post { listener?.onRewardedVideoAdLoaded() }
    }

    fun show() {
        if (!isLoaded) return
        isLoaded = false
        mainHandler.post {
            listener?.onRewardedVideoAdOpened()
            listener?.onRewardedVideoStarted()
            listener?.onRewarded(RewardItem())
            listener?.onRewardedVideoCompleted()
            listener?.onRewardedVideoAdClosed()
        }
    }

    // Nothing plays between show() and its callbacks, so there is nothing to pause or resume.
    fun pause(context: Context) {}

    fun resume(context: Context) {}

    fun destroy(context: Context) {
        listener = null
        isLoaded = false
    }
}

interface RewardedVideoAdListener {
    fun onRewarded(rewardItem: RewardItem)
    fun onRewardedVideoAdLoaded()
    fun onRewardedVideoAdOpened()
    fun onRewardedVideoStarted()
    fun onRewardedVideoAdClosed()
    fun onRewardedVideoAdLeftApplication()
    fun onRewardedVideoAdFailedToLoad(errorCode: Int)
    fun onRewardedVideoCompleted()
}

/** The reward the video gave. */
class RewardItem internal constructor()
