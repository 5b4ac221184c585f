/*
 * Drives VIDEO and native ad requests through the SDK against the AdServerStub that WithStandIn
 * starts, then checks both what the listener or callback received and the impression the stub
 * recorded in bidRequests. The stub builds VAST markup from the impression's video w and h, and
 * native markup from the ids of the requested assets, so the markup assertions also check what was
 * sent. Changing the container on the singleton affects every later load in the same test.
 */
package io.vallavik.adnetwork

import com.google.gson.JsonParser
import io.vallavik.adnetwork.ads.AdRequest
import io.vallavik.adnetwork.ads.AdType
import io.vallavik.adnetwork.ads.AdView
import io.vallavik.adnetwork.ads.AdViewController
import io.vallavik.adnetwork.ads.VideoAdListener
import io.vallavik.adnetwork.api.Result
import io.vallavik.adnetwork.internal.VallavikAdNetwork
import io.vallavik.adnetwork.models.bid.Asset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoAndNativeAdTest : WithStandIn() {
    /** Loads a video AdView for inventory 102; the listener's answer comes back as "loaded: …" or "failed: …". */
    private fun loadVideo(): String {
        var answer: String? = null
        // The ad unit id arrives as the string attribute "102"; the listener reports it back as
        // the Int 102.
        val attributes = Robolectric.buildAttributeSet().addAttribute(R.attr.acAdUnitId, "102").build()
        AdView(context(), attributes).apply {
            type = AdType.VIDEO
            videoAdListener = object : VideoAdListener {
                override fun onVideoAdLoaded(adUnitID: Int, vastTagUrl: String) {
                    answer = "loaded $adUnitID: $vastTagUrl"
                }

                override fun onVideoAdFailedToLoad(adUnitID: Int, error: String) {
                    answer = "failed $adUnitID: $error"
                }
            }
            loadAd(AdRequest())
        }
        // await idles the main looper, where the listener runs, and returns the answer of
        // whichever callback fires first.
        return await { answer }
    }

    @Test
    fun `a video AdView hands the winning VAST to its listener`() {
        val answer = loadVideo()
        // The 640x360 in the VAST is copied by the stub from the video object of the request.
        assertTrue(answer, answer.startsWith("loaded 102: <VAST") && answer.contains("width=\"640\" height=\"360\""))

        val video = stub.bidRequests.last().getAsJsonArray("imp")[0].asJsonObject["video"]
        val expected = """{"w":640,"h":360,"mimes":["video/mp4","video/webm"],"linearity":1,"skip":1,"skipmin":5,
            "skipafter":5,"startdelay":0,"minbitrate":300,"maxbitrate":1500,"minduration":5,"maxduration":30,
            "protocols":[2,3],"loop":0}"""
        // Parsing both sides compares JSON trees, so the whitespace and line breaks in the literal
        // don't matter.
        assertEquals(JsonParser.parseString(expected), video)
    }

    @Test
    fun `a video with no fill tells its listener`() {
        val adNetwork = VallavikAdNetwork.getInstance(context())
        val container = adNetwork.container!!
        // Only inventory 102 gets a floor of 99.0; the other inventories are kept unchanged.
        adNetwork.container = container.copy(inventories = container.inventories.map {
            if (it.id == 102) it.copy(floorPrice = 99.0) else it
        })
        assertEquals("failed 102: No available ads", loadVideo())
    }

    @Test
    fun `a native request sends its assets and gets the winning markup`() {
        var result: Result<String>? = null
        // The stub echoes only these ids, in order, into its native markup.
        val assets = arrayOf(
            Asset.Request(1, required = 1, title = Asset.Title(25)),
            Asset.Request(2, img = Asset.Image(3, 300, 250)),
            Asset.Request(3, data = Asset.Data(2, 90))
        )
        AdViewController.getInstance(context()).requestNativeAd(103, assets, AdRequest(), null) { result = it }

        // A price of 1.0 and ids 1, 2, 3 show that the markup came from the stub's bid for this
        // native request.
        assertEquals("""{"native":{"price":1.0,"assets":[{"id":1},{"id":2},{"id":3}]}}""", (await { result } as Result.Success).data)
        // The native request travels as a JSON string inside the impression, so it is parsed a
        // second time.
        val request = stub.bidRequests.last().getAsJsonArray("imp")[0].asJsonObject["native"].asJsonObject["request"].asString
        assertEquals(listOf(1, 2, 3), JsonParser.parseString(request).asJsonObject.getAsJsonArray("assets").map { it.asJsonObject["id"].asInt })
    }
}
