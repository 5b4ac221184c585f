package io.vallavik.adnetwork.ads

import android.content.Context
import android.util.AttributeSet
import android.webkit.URLUtil
import android.webkit.WebView
import io.vallavik.adnetwork.api.Result

class AdView @JvmOverloads constructor(context: Context, attributeSet: AttributeSet? = null, defStyleAttr: Int = 0): BaseAdView(context, attributeSet, defStyleAttr) {

    var videoAdListener: VideoAdListener? = null

    /**
     * Banner markup is shown here; it fills the view, which sizes its children.
     */
    private val webView by lazy { WebView(context).also { addView(it) } }

    /**
     * A banner shows the winning markup, or the page of the inventory's passBack URL; a video
     * result goes to videoAdListener. On an error the placeholder stays.
     */
    override fun loadAd(adRequest: AdRequest) {
        val adUnitId = unitId ?: -1
        AdViewController.getInstance(context).request(adUnitId, size, type, adRequest) { result ->
            when {
                type == AdType.VIDEO -> when (result) {
                    is Result.Success -> videoAdListener?.onVideoAdLoaded(adUnitId, result.data)
                    is Result.Error -> videoAdListener?.onVideoAdFailedToLoad(adUnitId, result.error.message)
                }
                result !is Result.Success -> Unit
                URLUtil.isNetworkUrl(result.data) ->
                    AdViewController.getInstance(context).requestPassBack(result.data) { page ->
                        if (page is Result.Success) show(page.data, result.data)
                    }
                else -> show(result.data, null)
            }
        }
    }

    private fun show(html: String, baseUrl: String?) {
        webView.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null)
    }
}
