/*
 * Runs an ad auction for one inventory slot and returns the winning ad markup or the inventory's
 * pass-back string. Callers first build a request with bannerAdRequest, videoAdRequest or
 * nativeAdRequest, then hand it to postBidRequest. postBidRequest fills in slot details from the
 * inventory metadata and posts the same request to the core endpoint, then to each DSP endpoint,
 * all under one 2.5-second budget. It keeps the highest bid at or above the floor price. Request,
 * response, winner and error events are queued on a BatchController under an anonymous ID stored
 * in SharedPreferences. passBackRequest is a separate blocking GET that returns a response body as
 * text.
 */
package io.vallavik.adnetwork.api

import android.content.Context
import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import io.vallavik.adnetwork.ads.AdRequest
import io.vallavik.adnetwork.ads.AdSize
import io.vallavik.adnetwork.ads.AdType
import io.vallavik.adnetwork.internal.VallavikAdNetwork
import io.vallavik.adnetwork.internal.AicactusApiError
import io.vallavik.adnetwork.internal.AicactusApiResponse
import io.vallavik.adnetwork.internal.AicactusApiResponseCode
import io.vallavik.adnetwork.internal.AnnotationExclusionStrategy
import io.vallavik.adnetwork.internal.BatchController
import io.vallavik.adnetwork.internal.CappingManager
import io.vallavik.adnetwork.internal.ServiceHttpClient
import io.vallavik.adnetwork.models.batch.BatchType
import io.vallavik.adnetwork.models.bid.ApplicationInfo
import io.vallavik.adnetwork.models.bid.Asset
import io.vallavik.adnetwork.models.bid.Banner
import io.vallavik.adnetwork.models.bid.Bid
import io.vallavik.adnetwork.models.bid.Device
import io.vallavik.adnetwork.models.bid.Impression
import io.vallavik.adnetwork.models.bid.Native
import io.vallavik.adnetwork.models.bid.NativeAdRequest
import io.vallavik.adnetwork.models.bid.PreBid
import io.vallavik.adnetwork.models.bid.User
import io.vallavik.adnetwork.models.bid.Video
import io.vallavik.adnetwork.utils.SingletonHolder
import io.vallavik.adnetwork.utils.UriUtils
import java.io.IOException
import java.io.InputStreamReader
import java.util.UUID
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.asFlow
import kotlinx.coroutines.flow.collect
import kotlinx.coroutines.flow.map

/**
 * Instances are created only through the companion SingletonHolder, which is handed the private
 * constructor.
 */
class BidRequestApiClient private constructor(val context: Context) {
    private val serviceHttpClient = ServiceHttpClient.getInstance(context)
    /**
     * Used to serialize outgoing bodies and batch payloads; bid responses are parsed with
     * serviceHttpClient.gson instead.
     */
    private val gson: Gson =
        GsonBuilder().setExclusionStrategies(AnnotationExclusionStrategy()).create()
    private val batchController: BatchController = BatchController(context)

    /**
     * Requires bidRequest.impression to be non-null and non-empty when adType is BANNER or VIDEO,
     * because the !! and first() below throw otherwise. Success carries either the winning markup
     * or the pass-back string, and Error covers blacklist, configuration and no-ad cases. The
     * bidRequest object is changed in place: sizes, user id and impression extension.
     */
    suspend fun postBidRequest(
        inventoryId: Int,
        adType: AdType,
        adSize: AdSize?,
        bidRequest: BidRequest
    ): Result<String> {
        val cappingManager = CappingManager.getInstance(context)
        // Checked before any lookup, preference access or network call, so a blacklisted client
        // costs nothing.
        if (cappingManager.isBlackList()) {
            return Result.Error(AicactusApiError("Client is in blacklist"))
        }
        val adNetwork = VallavikAdNetwork.getInstance(context)
        val container =
            adNetwork.container ?: return Result.Error(AicactusApiError("Not found container"))
        val core = container.core
        // Only the first inventory whose id matches is used.
        val inventory = container.inventories.firstOrNull { it.id == inventoryId }
            ?: return Result.Error(AicactusApiError("Couldn't find any inventory"))
        // A null format accepts any ad type; otherwise it must equal adType.value exactly.
        if (inventory.format != null && inventory.format != adType.value) {
            return Result.Error(AicactusApiError("Inventory not support this format: ${adType.value}"))
        }
        val metadata = inventory.metadata

        if (adType == AdType.BANNER) {
            // Each dimension falls back on its own. For example, an adSize of 320x50 overrides
            // metadata, while a null adSize takes both values from metadata. If the impression has
            // no banner object, nothing is set.
            bidRequest.impression!!.first().banner?.apply {
                width = adSize?.width ?: metadata.width
                height = adSize?.height ?: metadata.height
            }
        }

        if (adType == AdType.VIDEO) {
            bidRequest.impression!!.first().video?.apply {
                width = adSize?.width ?: metadata.width
                height = adSize?.height ?: metadata.height
                // Mimes get a default when metadata has none. The other video fields are copied as
                // they are, nulls included.
                mimes = metadata.mimes ?: listOf("video/mp4")
                linearity = metadata.linearity
                skip = metadata.skip
                skipMin = metadata.skipMin
                skipAfter = metadata.skipAfter
                startDelay = metadata.startDelay
                minBitrate = metadata.minBitrate
                maxBitrate = metadata.maxBitrate
                minDuration = metadata.minDuration
                maxDuration = metadata.maxDuration
                protocols = metadata.protocols
                loop = metadata.loop
            }
        }

        // map returns the same platform objects, so the entries of inventory.platforms get their
        // url overwritten. It becomes null when no container platform shares the id.
        val dsps = inventory.platforms?.map {
            it.apply {
                url = container.platforms?.firstOrNull { platform -> platform.id == id }?.url
            }
        }
        // Core is always first, so its request is sent before any DSP request. A DSP counts as a
        // direct deal when directDeal > 0. One without a container platform has no url and is
        // skipped.
        var endpoints = arrayOf(Endpoint("core", core.url, "core"))
        // Array += makes a new array on each call. Order is kept: core, then DSPs in inventory
        // order.
        dsps?.forEach { dsp ->
            dsp.url?.let { endpoints += Endpoint(dsp.id, it, "dsp", dsp.directDeal > 0) }
        }
        // Each configurationID has its own private preferences file, so the anonymous ID is per
        // container.
        val sharedPreferences: SharedPreferences =
            context.getSharedPreferences("vallavik-sdk-" + container.configurationID, Context.MODE_PRIVATE)
        // The ID is generated once and then reused on later calls. apply() writes it
        // asynchronously, but the value is already in memory for this call.
        val anonymousID: String? = if (!sharedPreferences.contains(ANONYMOUS_ID_KEY)) {
            UUID.randomUUID().toString()
                .also { sharedPreferences.edit().putString(ANONYMOUS_ID_KEY, it).apply() }
        } else {
            sharedPreferences.getString(ANONYMOUS_ID_KEY, null)
        }
        // makeBidRequest always sets a User, so this assignment lands for requests built by this
        // class.
        bidRequest.user?.id = anonymousID
        // One deadline is shared by all endpoints, which run one after another. If core takes 2000
        // ms, the next DSP gets only about 500 ms for connect and read.
        val deadline = System.currentTimeMillis() + BID_TIMEOUT_MILLIS
        // The flow is cold: no request is sent until collect runs inside withTimeoutOrNull below.
        val responses = endpoints.asFlow().map { endpoint ->
            val endpointUrl = endpoint.url
            var conn: HttpsURLConnection? = null
            val uri = UriUtils.buildUri(endpointUrl)

            if (endpoint.type == "core") {
                // The extension is set on the shared impression object, and core runs first. So
                // every later DSP body carries it too.
                appendImpressionExtension(bidRequest, container.id, inventoryId)
            }

            // The body is serialized again for each endpoint, so it reflects every change made to
            // bidRequest so far.
            val postData = gson.toJson(bidRequest)
            val postDataBytes = postData.toByteArray()
            val response: AicactusApiResponse<BidResponse> = try {
                conn = serviceHttpClient.openConnectionWithJson(
                    uri,
                    postDataBytes.size,
                    ServiceHttpClient.HttpMethod.POST
                )
                // Blocking I/O can't be cancelled by the timeout below, so the connection itself
                // gets only what is left of it.
                val remaining = (deadline - System.currentTimeMillis()).toInt().coerceAtLeast(1)
                conn.connectTimeout = remaining
                conn.readTimeout = remaining
                serviceHttpClient.setRequestHeaders(conn, emptyMap())
                conn.connect()
                conn.outputStream.write(postDataBytes)
                conn.outputStream.flush()
                // Reading responseCode sends the request and waits for the status line, within the
                // read timeout set above.
                val responseCode = conn.responseCode

                try {
                    // 400, 500, 204 and any other status outside 2xx are errors. A 2xx status is
                    // read and parsed as a BidResponse.
                    when (responseCode) {
                        // Only 400 reads the body, so the server's message is kept in the error
                        // text.
                        HttpsURLConnection.HTTP_BAD_REQUEST -> {
                            val inputStream = serviceHttpClient.getInputStreamFrom(conn)
                            val data = InputStreamReader(inputStream).readText()
                            AicactusApiResponse.createAsError(
                                AicactusApiResponseCode.INTERNAL_ERROR,
                                AicactusApiError.createWithHttpResponseCode(
                                    responseCode,
                                    "Bad Request $data"
                                )
                            )
                        }
                        HttpsURLConnection.HTTP_INTERNAL_ERROR -> {
                            AicactusApiResponse.createAsError(
                                AicactusApiResponseCode.SERVER_ERROR,
                                AicactusApiError.createWithHttpResponseCode(
                                    responseCode,
                                    "Server Internal Error"
                                )
                            )
                        }
                        HttpsURLConnection.HTTP_NO_CONTENT -> {
                            AicactusApiResponse.createAsError(
                                AicactusApiResponseCode.SERVER_ERROR,
                                AicactusApiError.createWithHttpResponseCode(
                                    responseCode,
                                    "No Content"
                                )
                            )
                        }
                        !in 200..299 -> {
                            AicactusApiResponse.createAsError(
                                AicactusApiResponseCode.SERVER_ERROR,
                                AicactusApiError.createWithHttpResponseCode(
                                    responseCode,
                                    "HTTP Error $responseCode"
                                )
                            )
                        }
                        else -> {
                            // A 2xx body that is not valid JSON for BidResponse makes Gson throw,
                            // which lands in the non-IOException branch below.
                            val data = InputStreamReader(
                                serviceHttpClient.getInputStreamFrom(conn)
                            )
                                .readText()
                            AicactusApiResponse.createAsSuccess(
                                serviceHttpClient.gson.fromJson(data, BidResponse::class.java)
                            )
                        }
                    }
                } catch (ex: Exception) {
                    // IOException here comes from reading the response. Anything else, such as a
                    // Gson parse failure, becomes a generic internal error.
                    if (ex is IOException) {
                        AicactusApiResponse.createAsError(
                            AicactusApiResponseCode.NETWORK_ERROR,
                            AicactusApiError(ex, AicactusApiError.ErrorCode.HTTP_RESPONSE_PARSE_ERROR)
                        )
                    } else {
                        AicactusApiResponse.createAsError(
                            AicactusApiResponseCode.INTERNAL_ERROR,
                            AicactusApiError("Internal Server Error")
                        )
                    }
                }
            } catch (e: IOException) {
                // Catches IOException from opening the connection, connecting or writing the body.
                // Other exceptions from those steps propagate out of postBidRequest.
                AicactusApiResponse.createAsError(
                    AicactusApiResponseCode.NETWORK_ERROR,
                    AicactusApiError(e)
                )
            } finally {
                // Runs on every outcome, so each endpoint's connection is released before the next
                // one opens.
                conn?.disconnect()
            }

            // Logged once per endpoint that was reached, whether its response succeeded or not.
            val adData = linkedMapOf<String, Any?>().apply {
                this["id"] = bidRequest.id
                this["imp"] = bidRequest.impression
            }
            batchController.dispatchQueue(BatchType.BID_REQUEST, anonymousID!!, gson.toJson(adData))

            // The endpoint id travels with the response so bids can be traced back to their DSP.
            Pair(endpoint.id, response)
        }
        val successBidResponses = mutableListOf<Pair<String, BidResponse>>()
        // When the timeout fires, responses already collected are kept and later endpoints are not
        // processed. Failed responses are dropped here without a queued event.
        withTimeoutOrNull(BID_TIMEOUT_MILLIS) {
            responses.collect {
                val bidResponse = it.second.responseData
                if (it.second.isSuccess() && bidResponse != null) {
                    successBidResponses.add(Pair(it.first, bidResponse))
                    batchController.dispatchQueue(
                        BatchType.BID_RESPONSE,
                        anonymousID!!,
                        gson.toJson(bidResponse)
                    )
                }
            }
        }
        // A direct-deal endpoint takes precedence over all other responses
        val directEndpoint = endpoints.firstOrNull { it.directDeal }
        val bids = mutableListOf<Pair<String, Bid>>()
        val processBidResponses = if (directEndpoint != null) {
            listOfNotNull(successBidResponses.firstOrNull { it.first == directEndpoint.id })
        } else {
            successBidResponses
        }
        // Flattens every seat's bids into (endpoint id, bid) pairs. A response with null seatBids
        // contributes nothing.
        processBidResponses.forEach { successBidResponse ->
            successBidResponse.second.seatBids?.forEach { seatBid ->
                bids.addAll(seatBid.bids.map {
                    Pair(successBidResponse.first, it)
                })
            }
        }

        val floorPrice = inventory.floorPrice
        // The floor is inclusive. With floor 1.0 and bids 0.8, 1.0 and 1.5, the last two are kept
        // and 1.5 wins.
        val acceptBids = bids.filter { it.second.price >= floorPrice }.toMutableList()
        if (acceptBids.size > 1)
            // sortByDescending is stable, so on equal prices the earlier endpoint wins, and core
            // comes first.
            acceptBids.sortByDescending {
                it.second.price
            }
        val acceptBid: Pair<String, Bid>? =
            acceptBids.firstOrNull()
        // Only the top bid is considered. If its adMarkup is null, lower bids are not tried, and
        // the flow moves to the pass-back path.
        val acceptAdm: String? = acceptBid?.second?.adMarkup
        if (acceptBid != null && acceptAdm != null) {
            val adData: MutableMap<String, Any?> = linkedMapOf()
            val validBid = acceptBid.second
            adData["id"] = validBid.id
            adData["imp_id"] = validBid.impressionId
            adData["price"] = validBid.price
            adData["adm"] = validBid.adMarkup
            // A core win finds no DSP, so dsp_id and dsp_name are null and is_header_bidding is
            // false.
            val platform = dsps?.firstOrNull { it.id == acceptBid.first }
            adData["dsp_id"] = platform?.id
            adData["dsp_name"] = platform?.name
            adData["is_header_bidding"] = (platform != null && platform.headerBidding == 1)
            adData["container_id"] = container.configurationID
            adData["inventory_id"] = inventory.id

            batchController.dispatchQueue(
                BatchType.BID_WINNER,
                anonymousID!!,
                gson.toJson(adData)
            )
            // The markup is returned as-is; the caller decides how to render it.
            return Result.Success(acceptAdm)
        }
        // Reached when there is no acceptable bid with markup. A non-empty pass-back from metadata
        // is returned as the result.
        val passBack = inventory.metadata.passBack
        if (passBack.isNullOrEmpty()) {
            val adData: MutableMap<String, Any?> = linkedMapOf()
            adData["bid_request_id"] = bidRequest.id
            adData["error_code"] = "04-NO_CONTENT"
            adData["error_reason"] = "no adm or no src or src no url to request ad"
            batchController.dispatchQueue(
                BatchType.BID_ERROR,
                anonymousID!!,
                gson.toJson(adData)
            )
            // This path queues a BID_ERROR event; the pass-back path queues nothing.
            return Result.Error(AicactusApiError("No available ads"))
        }
        return Result.Success(passBack)
    }

    /**
     * Every request gets a fresh request id and exactly one impression with its own id.
     * postBidRequest and the builders rely on that single impression through first().
     */
    private fun makeBidRequest(adRequest: AdRequest): BidRequest {
        val reqId = UUID.randomUUID().toString()
        val bidRequest = BidRequest(reqId)
        bidRequest.device = Device.getInstance(context)
        bidRequest.app = ApplicationInfo.getInstance(context)
        bidRequest.impression = arrayOf(Impression(UUID.randomUUID().toString()))
        bidRequest.user = User()
        // adRequest.context is sent unchanged as the request-level extension.
        bidRequest.extension = adRequest.context

        return bidRequest
    }

    /**
     * Replaces any extension already on the first impression. headerBids is always sent as an
     * empty list.
     */
    private fun appendImpressionExtension(bidRequest: BidRequest, containerId: Int, inventoryId: Int)  {
        bidRequest.impression?.first()?.apply {
            extension = Impression.Extension().apply {
                preBid = PreBid()
                aicactusAds = Impression.Extension.AiCactusAd().apply {
                    this.containerId = containerId
                    this.inventoryId = inventoryId
                    headerBids = emptyList()
                }
            }
        }
    }

    /**
     * The banner starts without a size; postBidRequest fills width and height from adSize or
     * metadata.
     */
    fun bannerAdRequest(adRequest: AdRequest): BidRequest {
        val bidRequest = makeBidRequest(adRequest)
        bidRequest.impression!!.first().banner = Banner()
        return bidRequest
    }

    /**
     * The video slot starts empty; postBidRequest copies size and playback limits from metadata.
     */
    fun videoAdRequest(adRequest: AdRequest): BidRequest {
        val bidRequest = makeBidRequest(adRequest)
        bidRequest.impression!!.first().video = Video()
        return bidRequest
    }

    fun nativeAdRequest(adAssets: Array<Asset.Request>, adRequest: AdRequest): BidRequest {
        // The asset list is embedded as a JSON string inside Native, not as a nested object.
        val nativeAdRequest: String = gson.toJson(NativeAdRequest(adAssets))
        val bidRequest = makeBidRequest(adRequest)
        bidRequest.impression!!.first().native = Native(nativeAdRequest)

        return bidRequest
    }

    /**
     * A blocking GET with no suspension and no explicit timeouts set here, so it should not run on
     * the main thread. A 2xx body is returned as text.
     */
    fun passBackRequest(url: String): Result<String> {
        var conn: HttpsURLConnection? = null
        var resp: String
        val uri = UriUtils.buildUri(url)

        val params: Map<String, String> = emptyMap()
        // params is empty, so the query comes only from the url itself.
        val fullUri = UriUtils.appendQueryParams(uri, params)
        val response: AicactusApiResponse<String> = try {
            conn = serviceHttpClient.openGetConnection(fullUri)
            serviceHttpClient.setRequestHeaders(conn, emptyMap())
            conn.connect()
            val responseCode = conn.responseCode
            try {
                when (responseCode) {
                    // As in postBidRequest, only 400 reads the body, to include it in the error
                    // message.
                    HttpsURLConnection.HTTP_BAD_REQUEST -> {
                        val errResponseStream = serviceHttpClient.getInputStreamFrom(conn)
                        resp = InputStreamReader(errResponseStream)
                            .readText()
                        AicactusApiResponse.createAsError(
                            AicactusApiResponseCode.INTERNAL_ERROR,
                            AicactusApiError.createWithHttpResponseCode(
                                responseCode,
                                "Bad Request $resp"
                            )
                        )
                    }
                    HttpsURLConnection.HTTP_INTERNAL_ERROR -> {
                        AicactusApiResponse.createAsError(
                            AicactusApiResponseCode.SERVER_ERROR,
                            AicactusApiError.createWithHttpResponseCode(
                                responseCode,
                                "Server Internal Error"
                            )
                        )
                    }
                    HttpsURLConnection.HTTP_NO_CONTENT -> {
                        AicactusApiResponse.createAsError(
                            AicactusApiResponseCode.SERVER_ERROR,
                            AicactusApiError.createWithHttpResponseCode(
                                responseCode,
                                "No Content"
                            )
                        )
                    }
                    !in 200..299 -> {
                        AicactusApiResponse.createAsError(
                            AicactusApiResponseCode.SERVER_ERROR,
                            AicactusApiError.createWithHttpResponseCode(
                                responseCode,
                                "HTTP Error $responseCode"
                            )
                        )
                    }
                    else -> {
                        val responseStream = serviceHttpClient.getInputStreamFrom(conn)
                        resp = InputStreamReader(responseStream).readText()
                        AicactusApiResponse.createAsSuccess(resp)
                    }
                }
            } catch (ex: Exception) {
                // IOException while reading the body maps to a network error. Any other exception
                // maps to an internal error.
                if (ex is IOException) {
                    AicactusApiResponse.createAsError(
                        AicactusApiResponseCode.NETWORK_ERROR,
                        AicactusApiError(ex, AicactusApiError.ErrorCode.HTTP_RESPONSE_PARSE_ERROR)
                    )
                } else {
                    AicactusApiResponse.createAsError(
                        AicactusApiResponseCode.INTERNAL_ERROR,
                        AicactusApiError("Internal Server Error")
                    )
                }
            }
        } catch (e: IOException) {
            AicactusApiResponse.createAsError(
                AicactusApiResponseCode.NETWORK_ERROR,
                AicactusApiError(e)
            )
        } finally {
            // Disconnects on every outcome, including when connect throws.
            conn?.disconnect()
        }
        val responseData = response.responseData
        // When responseData is null, the caller gets a fixed message rather than the underlying
        // error.
        return responseData?.let { Result.Success(it) } ?: Result.Error(AicactusApiError("Couldn't load passBack"))
    }

    companion object :
        SingletonHolder<BidRequestApiClient, Context>(::BidRequestApiClient) {
        /**
         * Key of the stored anonymous ID inside each container's preferences file.
         */
        private const val ANONYMOUS_ID_KEY = "anonymousID"

        /**
         * Serves both as the coroutine timeout around collecting responses and as the base for
         * each connection's remaining time.
         */
        private const val BID_TIMEOUT_MILLIS = 2500L
    }
}
