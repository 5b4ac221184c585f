/*
 * Stand-in for the ad server, which can't be had here: one HTTPS server on localhost
 * (mockwebserver3) for the core API, the core and DSP bid endpoints, the tags server and passBack
 * pages. Every answer is computed from the request it gets. The tests and the example use it; it is
 * no part of the SDK.
 */
package io.vallavik.adnetwork.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.Closeable
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import mockwebserver3.Dispatcher
import mockwebserver3.MockResponse
import mockwebserver3.MockWebServer
import mockwebserver3.RecordedRequest
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * GET /container/{id}: stubs/container.json, with this server's address in its urls.
 * POST /bid/{price}: one bid per impression at that price; POST /bid/none: 204; POST
 * /slow/{price}: a bid as /bid/{price} gives, three seconds late.
 * POST /v1/b (the tags path): kept in batchRequests. GET /passback: a small HTML page.
 */
class AdServerStub : Closeable {
    private val server = httpsServer()

    /** The bid requests and batch requests received, in order. */
    val bidRequests = CopyOnWriteArrayList<JsonObject>()
    val batchRequests = CopyOnWriteArrayList<JsonObject>()

    init {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = answer(request)
        }
        server.start()
    }

    val baseUrl = "https://localhost:${server.port}"
    val tagsUrl = "$baseUrl$TAGS_PATH"

    private fun answer(request: RecordedRequest): MockResponse {
        val path = request.url.encodedPath
        val body = request.body?.utf8().orEmpty()
        return when {
            request.method == "GET" && path.startsWith("/container/") -> container(path.substringAfterLast('/'))
            request.method == "POST" && path == "/bid/none" -> MockResponse(code = 204)
            request.method == "POST" && path.startsWith("/bid/") ->
                bid(path.substringAfterLast('/').toDouble(), JsonParser.parseString(body).asJsonObject)
            request.method == "POST" && path.startsWith("/slow/") ->
                bid(path.substringAfterLast('/').toDouble(), JsonParser.parseString(body).asJsonObject)
                    .newBuilder().headersDelay(3, TimeUnit.SECONDS).build()
            request.method == "POST" && path == TAGS_PATH -> {
                batchRequests += JsonParser.parseString(body).asJsonObject
                MockResponse(body = "{}")
            }
            request.method == "GET" && path == "/passback" ->
                MockResponse(body = "<html><body>PassBack page of $baseUrl</body></html>")
            else -> MockResponse(code = 404, body = "Not found: $path")
        }
    }

    private fun container(id: String): MockResponse {
        val json = File("stubs/container.json").readText().replace("{server}", baseUrl)
        if (JsonParser.parseString(json).asJsonObject["id"].asString != id) {
            return MockResponse(code = 400, body = "Unknown container $id")
        }
        return MockResponse(body = json)
    }

    private fun bid(price: Double, request: JsonObject): MockResponse {
        bidRequests += request
        val bids = JsonArray()
        request.getAsJsonArray("imp").forEach { element ->
            val imp = element.asJsonObject
            val impId = imp["id"].asString
            bids.add(JsonObject().apply {
                addProperty("id", "bid-$impId")
                addProperty("impid", impId)
                addProperty("price", price)
                addProperty("adm", markup(imp, impId, price))
            })
        }
        val response = JsonObject().apply {
            add("id", request["id"])
            add("seatbid", JsonArray().apply { add(JsonObject().apply { add("bid", bids) }) })
        }
        return MockResponse(body = response.toString())
    }

    /**
     * Markup for what the impression asks: banner HTML, a VAST document or native JSON; none for
     * an impression that asks for no format.
     */
    private fun markup(imp: JsonObject, impId: String, price: Double): String? {
        imp.getAsJsonObject("banner")?.let {
            return "<html><body>Ad $impId, ${it["w"]}x${it["h"]} at $price</body></html>"
        }
        imp.getAsJsonObject("video")?.let {
            return "<VAST version=\"4.0\"><Ad id=\"$impId\"><InLine><Creatives><Creative><Linear>" +
                "<MediaFiles><MediaFile type=\"video/mp4\" width=\"${it["w"]}\" height=\"${it["h"]}\">" +
                "$baseUrl/video.mp4</MediaFile></MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>"
        }
        imp.getAsJsonObject("native")?.let {
            val assets = JsonParser.parseString(it["request"].asString).asJsonObject.getAsJsonArray("assets")
            val ids = assets.joinToString(",") { asset -> "{\"id\":${asset.asJsonObject["id"]}}" }
            return "{\"native\":{\"price\":$price,\"assets\":[$ids]}}"
        }
        return null
    }

    override fun close() = server.close()

    companion object {
        const val CONTAINER_ID = "7"
        const val TAGS_PATH = "/v1/b"

        private val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()

        /** An HTTPS server with this stand-in's certificate for localhost. */
        fun httpsServer() = MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory())
        }

        /** Makes HttpsURLConnection, which the SDK uses, trust that certificate. */
        fun trust() = HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
    }
}
