/*
 * Callbacks for a reward ad's lifecycle, each keyed by placement id. Only the load and display
 * failures carry a MobiAdError with details.
 */
package com.jalterel.mobiad.reward

import com.jalterel.mobiad.commom.MobiAdError

interface MobiRewardAdListener {
    fun onAdLoaded(placementId: String)
    fun onAdLoadFailed(placementId: String, error: MobiAdError)
    fun onAdDisplayed(placementId: String)
    fun onAdHidden(placementId: String)
    fun onAdDisplayFailed(placementId: String, error: MobiAdError)
    fun onAdClicked(placementId: String)
    fun onLeaveApp(placementId: String)
}
