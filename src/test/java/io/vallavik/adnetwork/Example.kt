package io.vallavik.adnetwork

import android.os.Looper
import android.webkit.WebView
import io.vallavik.adnetwork.ads.AdRequest
import io.vallavik.adnetwork.ads.AdType
import io.vallavik.adnetwork.ads.AdView
import io.vallavik.adnetwork.ads.AdViewController
import io.vallavik.adnetwork.ads.VideoAdListener
import io.vallavik.adnetwork.api.Result
import io.vallavik.adnetwork.internal.ServiceHttpClient
import io.vallavik.adnetwork.internal.VallavikAdNetwork
import io.vallavik.adnetwork.models.bid.Asset
import io.vallavik.adnetwork.stubs.AdServerStub
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The SDK used as an app uses it, against the ad server stand-in, with Robolectric as the host:
 * mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner::class)
class Example {

    @Test
    fun run() = AdServerStub().use { server ->
        AdServerStub.trust()
        ServiceHttpClient.CORE_API_SERVER_BASE_URI = server.baseUrl
        ServiceHttpClient.TAGS_API_SERVER_BASE_URI = server.tagsUrl
        val app = RuntimeEnvironment.getApplication()
        var done = false

        // The app starts the SDK with its container id.
        VallavikAdNetwork.getInstance(app).init(AdServerStub.CONTAINER_ID) { result ->
            println("Container: " + ((result as? Result.Success)?.data?.inventories?.map { it.id } ?: result))
            done = true
        }
        waitFor { done }

        // A banner AdView as a layout inflates it: acAdUnitId="101" acAdSize="banner".
        val attributes = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.acAdUnitId, "101").addAttribute(R.attr.acAdSize, "banner").build()
        val banner = AdView(app, attributes)
        banner.loadAd(AdRequest(mapOf("section" to "news")))
        waitFor { (banner.getChildAt(0) as? WebView)?.let { shadowOf(it).lastLoadDataWithBaseURL } != null }
        println("Banner: " + shadowOf(banner.getChildAt(0) as WebView).lastLoadDataWithBaseURL.data)

        // A video AdView hands its VAST to the app's listener.
        done = false
        AdView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.acAdUnitId, "102").build()).apply {
            type = AdType.VIDEO
            videoAdListener = object : VideoAdListener {
                override fun onVideoAdLoaded(adUnitID: Int, vastTagUrl: String) {
                    println("Video $adUnitID: $vastTagUrl").also { done = true }
                }

                override fun onVideoAdFailedToLoad(adUnitID: Int, error: String) {
                    println("Video $adUnitID failed: $error").also { done = true }
                }
            }
            loadAd(AdRequest())
        }
        waitFor { done }

        // A native ad and a passBack page, through the controller.
        done = false
        val controller = AdViewController.getInstance(app)
        val assets = arrayOf(Asset.Request(1, required = 1, title = Asset.Title(25)), Asset.Request(2, img = Asset.Image(3, 300, 250)))
        controller.requestNativeAd(103, assets, AdRequest(), null) { println("Native: $it").also { done = true } }
        waitFor { done }
        done = false
        controller.requestPassBack("${server.baseUrl}/passback") { println("PassBack: $it").also { done = true } }
        waitFor { done }

        // The bid events that reached the tags server.
        Thread.sleep(500)
        server.batchRequests.flatMap { it.getAsJsonArray("batch") }.forEach {
            val event = it.asJsonObject
            println("Event ${event["name"].asString}: ${event["context"].asJsonObject["adData"]}")
        }
    }

    /** Runs the main looper, where the SDK calls back, until condition holds. */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }
}
