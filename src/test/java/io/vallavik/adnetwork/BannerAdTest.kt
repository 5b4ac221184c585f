/*
 * Checks the banner path on Robolectric against stub: auctions through BidRequestApiClient, AdView
 * loading its WebView, and the passBack fetch. useContainer swaps the shared container so that
 * each case sets its own floor, core path and DSPs. Paths such as /bid/1.00 yield the markup price
 * the asserts look for.
 */
package io.vallavik.adnetwork

import android.graphics.Canvas
import android.graphics.Paint
import android.webkit.WebView
import io.vallavik.adnetwork.ads.AdRequest
import io.vallavik.adnetwork.ads.AdSize
import io.vallavik.adnetwork.ads.AdType
import io.vallavik.adnetwork.ads.AdView
import io.vallavik.adnetwork.ads.AdViewController
import io.vallavik.adnetwork.api.BidRequest
import io.vallavik.adnetwork.api.BidRequestApiClient
import io.vallavik.adnetwork.api.Result
import io.vallavik.adnetwork.internal.VallavikAdNetwork
import io.vallavik.adnetwork.models.bid.Impression
import io.vallavik.adnetwork.models.container.Container
import io.vallavik.adnetwork.models.container.Core
import io.vallavik.adnetwork.models.container.Inventory
import io.vallavik.adnetwork.models.container.InventoryPlatform
import io.vallavik.adnetwork.models.container.Metadata
import io.vallavik.adnetwork.models.container.Platform
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BannerAdTest : WithStandIn() {
    private val passBack = "${stub.baseUrl}/passback"

    private fun adView(vararg attributes: Pair<Int, String>) = AdView(
        context(),
        Robolectric.buildAttributeSet().apply { attributes.forEach { addAttribute(it.first, it.second) } }.build()
    )

    /**
     * The WebView is AdView's first child, added on first use; await waits until its shadow has
     * loaded data.
     */
    private fun shownHtml(view: AdView) =
        await { (view.getChildAt(0) as? WebView)?.let { shadowOf(it).lastLoadDataWithBaseURL?.data } }

    /** Inventory 1 takes banners; the core's and each DSP's bid paths are given, with direct deals. */
    private fun useContainer(floor: Double, passBack: String?, core: String, vararg dsps: Pair<String, Int>) {
        // Sets the shared container outright. Each pair gives a DSP's bid path and directDeal, and
        // the index-based ids tie each InventoryPlatform, whose url starts null, to its Platform.
        VallavikAdNetwork.getInstance(context()).container = Container(
            1, "rules", Core(stub.baseUrl + core),
            listOf(Inventory(1, "banner", floor, Metadata(passBack = passBack),
                dsps.mapIndexed { i, dsp -> InventoryPlatform("dsp-$i", "DSP $i", null, dsp.second, 0) })),
            dsps.mapIndexed { i, dsp -> Platform("dsp-$i", stub.baseUrl + dsp.first) }
        )
    }

    /**
     * At 110 ms apart, at most ten of these calls fall in any 1000 ms window (0, 110, ..., 990),
     * so the capping, which refuses from the eleventh, is not reached.
     */
    private fun auction(inventory: Int = 1, type: AdType = AdType.BANNER, request: BidRequest? = null): Result<String> {
        Thread.sleep(110) // stays under the cap of ten bid requests a second
        val client = BidRequestApiClient.getInstance(context())
        return runBlocking {
            client.postBidRequest(inventory, type, AdSize.BANNER, request ?: client.bannerAdRequest(AdRequest()))
        }
    }

    /**
     * An Error result fails the cast, and so fails the test.
     */
    private fun Result<String>.markup() = (this as Result.Success).data

    @Test
    fun `a banner AdView shows the highest bid of the core and its DSPs`() {
        // There is no useContainer call here, so unit 101 is looked up in whatever container is
        // already loaded.
        val view = adView(R.attr.acAdUnitId to "101", R.attr.acAdSize to "banner")
        view.loadAd(AdRequest())

        val html = shownHtml(view)
        assertTrue(html, html.contains("320x50 at 2.0"))
    }

    @Test
    fun `the auction keeps bids at the floor and in time, the core first at a tie, and a direct deal alone`() {
        // With a floor of 1.0, the core's 1.00 meets it and wins, while the DSP's 0.99 is dropped.
        useContainer(1.0, passBack, "/bid/1.00", "/bid/0.99" to 0)
        assertTrue(auction().markup().contains("at 1.0"))

        // The direct-deal DSP wins at 1.00, though the core bids 3.00 and the other DSP 5.00.
        useContainer(0.5, passBack, "/bid/3.00", "/bid/1.00" to 1, "/bid/5.00" to 0)
        assertTrue(auction().markup().contains("at 1.0"))

        // The slow DSP's 5.00 is expected to arrive too late, leaving the core's 1.00.
        useContainer(0.5, passBack, "/bid/1.00", "/slow/5.00" to 0)
        assertTrue(auction().markup().contains("at 1.0"))

        useContainer(0.5, passBack, "/bid/1.00", "/bid/1.00" to 0)
        val impressionId = BidRequestApiClient.getInstance(context()).bannerAdRequest(AdRequest())
            .also { auction(request = it) }.impression!![0].id
        // Events are matched by name and impression id, because the stub also holds the events of
        // earlier auctions.
        val winner = await { stub.events().firstOrNull { it["name"].asString == "bidWinner" && it.adData()["imp_id"].asString == impressionId } }
        // A winner without dsp_id is the core, so at 1.00 each the core wins.
        assertFalse(winner.adData().has("dsp_id"))
    }

    @Test
    fun `without a winning markup the auction gives the passBack, or no ad`() {
        // The direct-deal DSP bids nothing and the core's 3.00 is not taken; the passBack URL
        // comes back instead.
        useContainer(0.5, passBack, "/bid/3.00", "/bid/none" to 1)
        assertEquals(passBack, auction().markup())

        // This imp has no banner, video or native, so no markup wins and the passBack comes back.
        val noFormat = BidRequest("no-format").apply { impression = arrayOf(Impression("imp")) }
        useContainer(0.5, passBack, "/bid/3.00")
        assertEquals(passBack, auction(request = noFormat).markup())

        useContainer(0.5, null, "/bid/none")
        assertEquals("No available ads", auction().message())
    }

    @Test
    fun `an auction needs a container, a known inventory and an ad type that it takes`() {
        assertEquals("Couldn't find any inventory", auction(inventory = 999).message())
        assertEquals("Inventory not support this format: video", auction(inventory = 101, type = AdType.VIDEO).message())
        VallavikAdNetwork.getInstance(context()).container = null
        assertEquals("Not found container", auction().message())
    }

    @Test
    fun `a banner won by the passBack shows the passBack page`() {
        // The core bids nothing, so the auction returns the passBack URL, and AdView fetches that
        // page and shows it with the URL as its base.
        useContainer(0.5, passBack, "/bid/none")
        val view = adView(R.attr.acAdUnitId to "1", R.attr.acAdSize to "banner")
        view.loadAd(AdRequest())
        assertTrue(shownHtml(view).contains("PassBack page"))

        var dead: Result<String>? = null
        // A failed connection and a missing page give the same Error message.
        AdViewController.getInstance(context()).requestPassBack("https://localhost:1/passback") { dead = it }
        assertEquals("Couldn't load passBack", await { dead }.message())
        var missing: Result<String>? = null
        AdViewController.getInstance(context()).requestPassBack("${stub.baseUrl}/missing") { missing = it }
        assertEquals("Couldn't load passBack", await { missing }.message())
    }

    @Test
    fun `an AdView without a size measures a banner and says the size is missing`() {
        val view = adView(R.attr.acAdUnitId to "101")
        // measure(0, 0) passes UNSPECIFIED specs, so the view picks its own size: the default
        // BANNER, 320 by 50 dp, for example 640 by 100 px at density 2.
        view.measure(0, 0)
        val density = view.resources.displayMetrics.density
        assertEquals((320 * density).toInt(), view.measuredWidth)
        assertEquals((50 * density).toInt(), view.measuredHeight)

        val texts = mutableListOf<String>()
        view.layout(0, 0, view.measuredWidth, view.measuredHeight)
        // A Canvas that records drawText, so the test sees every text the view draws.
        view.draw(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) {
                texts += text
            }
        })
        assertEquals(listOf("Missing Ad Size"), texts)
    }
}
