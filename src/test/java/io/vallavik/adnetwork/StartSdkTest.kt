/*
 * Checks that SDK init fetches its container over HTTPS from a local AdServerStub, keeps it on the
 * VallavikAdNetwork singleton, and reports each kind of core API failure to the init callback as
 * an error message. Each check first sets ServiceHttpClient's core base URI, so that assignment
 * must come before the matching initSdk call.
 */
package io.vallavik.adnetwork

import io.vallavik.adnetwork.api.Result
import io.vallavik.adnetwork.internal.ServiceHttpClient
import io.vallavik.adnetwork.internal.VallavikAdNetwork
import io.vallavik.adnetwork.stubs.AdServerStub
import mockwebserver3.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartSdkTest {

    @Test
    fun `init loads the container from the core API and keeps it`() {
        AdServerStub().use { stub ->
            val container = (startSdk(stub) as Result.Success).data

            assertSame(container, VallavikAdNetwork.getInstance(context()).container)
            // AdServerStub replaces "{server}" in container.json with its own base URL, so the
            // core url points back at the same local server.
            assertEquals("${stub.baseUrl}/bid/1.00", container.core.url)
            assertEquals(listOf(101, 102, 103), container.inventories.map { it.id })
            assertEquals("dsp-b", container.inventories[0].platforms!![1].id)
        }
    }

    @Test
    fun `core API failures reach the callback as errors`() {
        AdServerStub().use { stub ->
            startSdk(stub)
            // The stub answers 400 with body "Unknown container 999"; the expected message joins
            // the status text and the body.
            assertEquals("Bad Request Unknown container 999", initSdk("999").message())
        }
        AdServerStub.httpsServer().use { server ->
            server.enqueue(MockResponse(code = 500))
            server.enqueue(MockResponse(code = 204))
            server.enqueue(MockResponse(body = "{\"id\": [oops"))
            server.enqueue(MockResponse(code = 404, body = "{}"))
            server.start()
            ServiceHttpClient.CORE_API_SERVER_BASE_URI = "https://localhost:${server.port}"
            assertEquals("Server Internal Error", initSdk("7").message())
            assertEquals("No Content", initSdk("7").message())
            // A 200 with unparseable JSON gives a different message from the real 500 above.
            assertEquals("Internal Server Error", initSdk("7").message())
            assertEquals("HTTP Error 404", initSdk("7").message())
        }
        // use has closed the server, but the core URI still names its port, so the connection is
        // refused.
        val noServer = initSdk("7").message()
        assertTrue(noServer, noServer.contains("ConnectException"))
    }
}
