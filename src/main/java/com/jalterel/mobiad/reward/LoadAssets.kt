package com.jalterel.mobiad.reward

import com.jalterel.mobiad.utils.MobiAssetsUtils

/**
 * Downloads the ad's video into the cache; false when the ad has none or the download fails.
 */
suspend fun loadVideo(ad: MobiRewardAd): Boolean = loadAsset(ad.adConfig?.materials?.video)

/**
 * Downloads the ad's image into the cache; false when the ad has none or the download fails.
 */
suspend fun loadImage(ad: MobiRewardAd): Boolean = loadAsset(ad.adConfig?.materials?.image)

private suspend fun loadAsset(asset: MobiRewardAd.AdAsset?): Boolean =
    asset != null && asset.url.isNotEmpty() && MobiAssetsUtils.downloadFile(asset.url)
