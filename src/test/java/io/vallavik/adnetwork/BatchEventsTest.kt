/*
 * Checks what reaches the tags server: the events that one real banner auction sends, and
 * BatchController resending batches that failed.
 */
package io.vallavik.adnetwork

import io.vallavik.adnetwork.ads.AdRequest
import io.vallavik.adnetwork.ads.AdSize
import io.vallavik.adnetwork.ads.AdType
import io.vallavik.adnetwork.api.BidRequestApiClient
import io.vallavik.adnetwork.internal.BatchController
import io.vallavik.adnetwork.internal.ServiceHttpClient
import io.vallavik.adnetwork.models.batch.BatchType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BatchEventsTest : WithStandIn() {
    @Test
    fun `a banner auction reports each request, each response and the winner`() {
        val client = BidRequestApiClient.getInstance(context())
        val request = client.bannerAdRequest(AdRequest())
        // Unit 101 is expected to ask three endpoints, each giving a bidRequest and then a
        // bidResponse event, before one bidWinner.
        runBlocking { client.postBidRequest(101, AdType.BANNER, AdSize.BANNER, request) }
        val impressionId = request.impression!![0].id

        // await repeats until the winner is in; the impression id keeps out other auctions'
        // events.
        val events = await {
            stub.events().filter { it.adData().toString().contains(impressionId) }
                .takeIf { events -> events.any { it["name"].asString == "bidWinner" } }
        }
        assertEquals(
            listOf("bidRequest", "bidResponse", "bidRequest", "bidResponse", "bidRequest", "bidResponse", "bidWinner"),
            events.map { it["name"].asString }
        )
        val winner = events.last().adData()
        assertEquals(2.0, winner["price"].asDouble, 0.0)
        assertEquals("dsp-b", winner["dsp_id"].asString)
        // container_id carries the configurationID string, the same value as the writeKey, not the
        // container's numeric id.
        assertEquals("demo-configuration", winner["container_id"].asString)
        assertEquals(101, winner["inventory_id"].asInt)
    }

    @Test
    fun `batches that fail to send stay queued and go with the next`() {
        // A fresh controller, so its queue starts empty.
        val controller = BatchController(context())
        // Each dispatch reads the base URI when it is called, so the first two post to addresses
        // that fail and stay queued; the third posts all three.
        ServiceHttpClient.TAGS_API_SERVER_BASE_URI = "https://localhost:1/v1/b"
        controller.dispatchQueue(BatchType.BID_ERROR, "anonymous", """{"attempt":1}""")
        ServiceHttpClient.TAGS_API_SERVER_BASE_URI = "${stub.baseUrl}/v1/missing"
        controller.dispatchQueue(BatchType.BID_ERROR, "anonymous", """{"attempt":2}""")
        ServiceHttpClient.TAGS_API_SERVER_BASE_URI = stub.tagsUrl
        controller.dispatchQueue(BatchType.BID_WINNER, "anonymous", """{"attempt":3}""")

        val request = await { stub.batchRequests.firstOrNull() }
        assertEquals("demo-configuration", request["writeKey"].asString)
        val batches = stub.events()
        // The queue keeps dispatch order, so the two failed batches come first.
        assertEquals(listOf("bidError", "bidError", "bidWinner"), batches.map { it["name"].asString })
        assertEquals(listOf(1, 2, 3), batches.map { it.adData()["attempt"].asInt })
        batches.forEach {
            assertEquals("track", it["type"].asString)
            assertEquals("anonymous", it["context"].asJsonObject["device"].asJsonObject["id"].asString)
            // This is the pattern now() writes: UTC with milliseconds and a literal Z.
            assertTrue(it["timestamp"].asString.matches(Regex("""\d{4}-\d\d-\d\dT\d\d:\d\d:\d\d\.\d{3}Z""")))
        }
    }
}
