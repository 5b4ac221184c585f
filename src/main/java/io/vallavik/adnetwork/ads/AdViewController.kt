/*
 * Builds bid requests through a shared API client and sends them on a background coroutine scope.
 * Each result goes to the caller's callback on the main thread. Banner, video and native requests
 * all pass through postRequestJob, while pass-back requests give the client only a URL. All work
 * runs in one scope tied to a single job.
 */
package io.vallavik.adnetwork.ads

import android.content.Context
import io.vallavik.adnetwork.api.BidRequest
import io.vallavik.adnetwork.api.BidRequestApiClient
import io.vallavik.adnetwork.api.Result
import io.vallavik.adnetwork.models.bid.Asset
import io.vallavik.adnetwork.utils.SingletonHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AdViewController(val context: Context) {

    private val bidRequestApiClient = BidRequestApiClient.getInstance(context)
    private val requestJob = Job()
    /**
     * Every launch is a child of requestJob, so cancelling that job would stop all pending
     * requests together. The IO dispatcher keeps network calls off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO + requestJob)

    fun request(adUnitID: Int, adSize: AdSize?, adType: AdType, adRequest: AdRequest, callback: (Result<String>) -> Unit) {
        // Any type other than BANNER gets a video request here, NATIVE included; native ads go
        // through requestNativeAd with their asset list instead.
        val request = if (adType == AdType.BANNER)  bidRequestApiClient.bannerAdRequest(adRequest)
        else bidRequestApiClient.videoAdRequest(adRequest)

        postRequestJob(adUnitID, request, adType, adSize, callback)
    }

    fun requestNativeAd(adUnitID: Int, adAssets: Array<Asset.Request>, adRequest: AdRequest, adSize: AdSize?, callback: (Result<String>) -> Unit) {
        val request = bidRequestApiClient.nativeAdRequest(adAssets, adRequest)
        postRequestJob(adUnitID, request, AdType.NATIVE, adSize, callback)
    }

    fun requestPassBack(url: String, callback: (Result<String>) -> Unit) {
        scope.launch {
            val response = bidRequestApiClient.passBackRequest(url)
            // Switching to Main lets the callback touch views directly.
            withContext(Dispatchers.Main) {
                callback(response)
            }
        }
    }

    private fun postRequestJob(adUnitID: Int, request: BidRequest, type: AdType, adSize: AdSize?, callback: (Result<String>) -> Unit) {
        scope.launch {
            val response = bidRequestApiClient.postBidRequest(adUnitID, type, adSize, request)
            withContext(Dispatchers.Main) {
                callback(response)
            }
        }
    }

    /**
     * The constructor reference is handed to SingletonHolder, which takes a Context to build the
     * controller.
     */
    companion object : SingletonHolder<AdViewController, Context>(::AdViewController) {
        private val TAG = AdViewController::class.simpleName
    }
}
