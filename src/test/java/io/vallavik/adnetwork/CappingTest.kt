package io.vallavik.adnetwork

import io.vallavik.adnetwork.ads.AdRequest
import io.vallavik.adnetwork.ads.AdSize
import io.vallavik.adnetwork.ads.AdType
import io.vallavik.adnetwork.api.BidRequestApiClient
import io.vallavik.adnetwork.stubs.AdServerStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CappingTest {

    @Test
    fun `the eleventh bid request within a second is refused and sent nowhere`() {
        AdServerStub().use { stub ->
            startSdk(stub)
            val client = BidRequestApiClient.getInstance(context())
            fun auction(inventory: Int) = runBlocking {
                client.postBidRequest(inventory, AdType.BANNER, AdSize.BANNER, client.bannerAdRequest(AdRequest()))
            }
            Thread.sleep(1100) // the requests of earlier tests leave the window
            // An unknown inventory is refused before any endpoint is asked, so ten fit in a second.
            repeat(10) { assertEquals("Couldn't find any inventory", auction(999).message()) }
            assertEquals("Client is in blacklist", auction(101).message())
            assertEquals(0, stub.bidRequests.size)
            Thread.sleep(1100) // leaves the cap as it found it
        }
    }
}
