/*
 * Fetches a container's configuration from the core API over HTTPS and turns HTTP statuses,
 * body-reading failures and connection failures into an AicactusApiResponse. CoreApiClient is
 * created only through SingletonHolder with a Context. It uses a shared ServiceHttpClient to open
 * connections, write headers, get the response stream and decode JSON with Gson. init builds the
 * URI, opens a GET connection, connects and then sorts the result by status code. The finally
 * block disconnects any connection that was opened.
 */
package io.vallavik.adnetwork.api

import android.content.Context
import android.net.Uri
import io.vallavik.adnetwork.internal.AicactusApiError
import io.vallavik.adnetwork.internal.AicactusApiResponse
import io.vallavik.adnetwork.internal.AicactusApiResponseCode
import io.vallavik.adnetwork.internal.ServiceHttpClient
import io.vallavik.adnetwork.models.container.Container
import io.vallavik.adnetwork.utils.SingletonHolder
import io.vallavik.adnetwork.utils.UriUtils
import java.io.IOException
import java.io.InputStreamReader
import javax.net.ssl.HttpsURLConnection
import kotlin.io.readText

class CoreApiClient private constructor(val context: Context) {

    /**
     * This is fetched once for each CoreApiClient. It supplies the connections, the stream access
     * and the Gson decoder used by init.
     */
    private val serviceHttpClient: ServiceHttpClient = ServiceHttpClient.getInstance(context)

    /**
     * The network I/O runs synchronously on the calling thread, so on Android this must not be
     * called from the main thread.
     */
    fun init(containerId: String): AicactusApiResponse<Container> {
        val endpointUrl: Uri = UriUtils.buildUri(
            ServiceHttpClient.CORE_API_SERVER_BASE_URI,
            BASE_PATH_CONTAINER_INIT,
            containerId
        )

        // Both maps are empty, so this endpoint sends no extra headers or query parameters.
        val requestHeaders = mapOf<String, String>()
        val requestParams = mapOf<String, String>()

        val finalUri = UriUtils.appendQueryParams(endpointUrl, requestParams)
        // This is declared outside the try so that finally can reach it. It stays null if
        // openGetConnection throws, which is why the disconnect uses a safe call.
        var httpsUrlConnection: HttpsURLConnection? = null
        return try {
            httpsUrlConnection = serviceHttpClient.openGetConnection(finalUri)
            serviceHttpClient.setRequestHeaders(httpsUrlConnection, requestHeaders)

            httpsUrlConnection.connect()

            // An IOException from reading the status is caught by the outer handler and reported
            // as NETWORK_ERROR.
            val httpResponseCode = httpsUrlConnection.responseCode
            // Failures while handling the response are reported apart from connection failures
            try {
                when {
                    // The error body text is appended to the message, e.g. "Bad Request {…}". A
                    // 400 is reported as INTERNAL_ERROR, not SERVER_ERROR.
                    httpResponseCode == HttpsURLConnection.HTTP_BAD_REQUEST -> {
                        val error = InputStreamReader(
                            serviceHttpClient.getInputStreamFrom(httpsUrlConnection)
                        ).readText()
                        AicactusApiResponse.createAsError(
                            AicactusApiResponseCode.INTERNAL_ERROR,
                            AicactusApiError.createWithHttpResponseCode(httpResponseCode, "Bad Request $error")
                        )
                    }
                    httpResponseCode == HttpsURLConnection.HTTP_INTERNAL_ERROR -> {
                        AicactusApiResponse.createAsError(
                            AicactusApiResponseCode.SERVER_ERROR,
                            AicactusApiError.createWithHttpResponseCode(httpResponseCode, "Server Internal Error")
                        )
                    }
                    // 204 lies inside 2xx but carries no Container body. It must be tested before
                    // the range check below, or it would reach the decoding branch.
                    httpResponseCode == HttpsURLConnection.HTTP_NO_CONTENT -> {
                        AicactusApiResponse.createAsError(
                            AicactusApiResponseCode.SERVER_ERROR,
                            AicactusApiError.createWithHttpResponseCode(httpResponseCode, "No Content")
                        )
                    }
                    // Any other status outside 2xx is an HTTP failure, and its body is no
                    // Container.
                    httpResponseCode !in 200..299 -> {
                        AicactusApiResponse.createAsError(
                            AicactusApiResponseCode.SERVER_ERROR,
                            AicactusApiError.createWithHttpResponseCode(httpResponseCode, "HTTP Error $httpResponseCode")
                        )
                    }
                    else -> {
                        // A 2xx status lands here, and its body is decoded as Container JSON.
                        val httpResponse = InputStreamReader(
                            serviceHttpClient.getInputStreamFrom(httpsUrlConnection)
                        ).readText()
                        // Malformed JSON makes Gson throw a non-IO exception, which the inner
                        // catch reports as INTERNAL_ERROR.
                        AicactusApiResponse.createAsSuccess(
                            serviceHttpClient.gson.fromJson(
                                httpResponse,
                                Container::class.java
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // An IOException while reading the body is tagged HTTP_RESPONSE_PARSE_ERROR. Any
                // other exception is replaced by a generic message, and the cause is not passed
                // on.
                if (e is IOException) {
                    AicactusApiResponse.createAsError(
                        AicactusApiResponseCode.NETWORK_ERROR,
                        AicactusApiError(e, AicactusApiError.ErrorCode.HTTP_RESPONSE_PARSE_ERROR)
                    )
                } else {
                    AicactusApiResponse.createAsError(
                        AicactusApiResponseCode.INTERNAL_ERROR,
                        AicactusApiError("Internal Server Error")
                    )
                }
            }
        } catch (exception: IOException) {
            // This branch is reached when opening the connection, connecting or reading the status
            // fails.
            AicactusApiResponse.createAsError(
                AicactusApiResponseCode.NETWORK_ERROR,
                AicactusApiError(exception)
            )
        } finally {
            httpsUrlConnection?.disconnect()
        }
    }

    /**
     * The constructor is private, so instances come only from this holder.
     */
    companion object : SingletonHolder<CoreApiClient, Context>(::CoreApiClient) {
        private const val BASE_PATH_CONTAINER_INIT = "container"
    }

}
