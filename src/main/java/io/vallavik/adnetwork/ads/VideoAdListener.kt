/*
 * A callback contract reporting video ad load success or failure.
 */
package io.vallavik.adnetwork.ads

interface VideoAdListener {

    fun onVideoAdLoaded(adUnitID: Int, vastTagUrl: String)

    fun onVideoAdFailedToLoad(adUnitID: Int, error: String)

}
