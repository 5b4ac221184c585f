/*
 * Sends HTTPS requests and turns their replies into AicactusApiResponse values. A JSON call goes
 * from postWithJson to sendRequestWithJson, then openConnectionWithJson, setRequestHeaders,
 * connect and a body write. A GET goes from get to openGetConnection with the query already in the
 * URI. Both end in getServiceResponse, which maps the status code and reads the body through
 * getInputStreamFrom, unzipping it when isGzipUsed says so. The timeouts, the Gson instance and
 * the user-agent source are shared by every request from one instance, and each connection is
 * disconnected once its response has been built.
 */
package io.vallavik.adnetwork.internal

import android.content.Context
import android.net.Uri
import androidx.annotation.WorkerThread
import com.google.gson.Gson
import io.vallavik.adnetwork.utils.SingletonHolder
import io.vallavik.adnetwork.utils.UriUtils
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.net.URL
import java.util.zip.GZIPInputStream
import javax.net.ssl.HttpsURLConnection
import kotlin.io.readText

class ServiceHttpClient(context: Context) {

  /**
   * The companion passes the constructor reference to SingletonHolder, so a Context is the only
   * argument needed to build the shared instance.
   */
  companion object : SingletonHolder<ServiceHttpClient, Context>(::ServiceHttpClient) {

    private const val DEFAULT_CONNECT_TIMEOUT_MILLIS = 10000
    private const val DEFAULT_READ_TIMEOUT_MILLIS = 10000

    var CORE_API_SERVER_BASE_URI = "https://core.adserver.example"

    var TAGS_API_SERVER_BASE_URI =
      "https://tags.adserver.example/v1/b"
  }

  enum class HttpMethod {
    POST, GET
  }
  private var userAgentGenerator: UserAgentGenerator = UserAgentGenerator(context)
  val gson = Gson()

  private var connectTimeoutMillis = DEFAULT_CONNECT_TIMEOUT_MILLIS
  private var readTimeoutMillis = DEFAULT_READ_TIMEOUT_MILLIS

  /**
   * Fixes the method to POST and leaves all sending and error mapping to sendRequestWithJson.
   */
  @WorkerThread
  inline fun <reified T> postWithJson(
    uri: Uri,
    requestHeaders: Map<String, String>,
    postData: String
  ): AicactusApiResponse<T> {
    return sendRequestWithJson<T>(HttpMethod.POST, uri, requestHeaders, postData)
  }

  @WorkerThread
  inline fun <reified T> sendRequestWithJson(
    method: HttpMethod,
    uri: Uri,
    requestHeaders: Map<String, String>,
    postData: String
  ): AicactusApiResponse<T> {

    // Kotlin encodes as UTF-8, so the Content-Length header counts bytes, not characters; "é" is
    // one character but two bytes.
    val postDataBytes = postData.toByteArray()

    var conn: HttpsURLConnection? = null
    // Only IOException is caught here, so the IllegalArgumentException from openHttpsConnection
    // for a non-https URI reaches the caller. The finally block disconnects only after
    // getServiceResponse has read the whole body.
    return try {
      conn = openConnectionWithJson(uri, postDataBytes.size, method)
      setRequestHeaders(conn, requestHeaders)
      // connect must come after all setRequestProperty calls, because headers can't be changed
      // once the connection is open.
      conn.connect()
      val oStream = conn.outputStream
      oStream.write(postDataBytes)
      oStream.flush()
      getServiceResponse<T>(conn)
    } catch (e: IOException) {
      AicactusApiResponse.createAsError(
        AicactusApiResponseCode.NETWORK_ERROR,
        AicactusApiError(e)
      )
    } finally {
      conn?.disconnect()
    }
  }

  @WorkerThread
  inline fun <reified T> get(
    uri: Uri,
    requestHeaders: Map<String, String>,
    queryParams: Map<String, String>
  ): AicactusApiResponse<T> {
    // Query parameters are joined into the URI before the connection is opened, since a GET
    // carries no body.
    val fullUri = UriUtils.appendQueryParams(uri, queryParams)
    var conn: HttpsURLConnection? = null
    return try {
      conn = openGetConnection(fullUri)
      setRequestHeaders(conn, requestHeaders)
      conn.connect()

      getServiceResponse<T>(conn)
    } catch (e: IOException) {
      AicactusApiResponse.createAsError(
        AicactusApiResponseCode.NETWORK_ERROR,
        AicactusApiError(e)
      )
    } finally {
      conn?.disconnect()
    }
  }

  /**
   * Open a Http connection.
   *
   * @param uri The URI of Server.
   * @param postDataSizeByte The size of Post data.
   * @return An open Http connection.
   * @throws IOException If an I/O exception has occurred.
   */
  @Throws(IOException::class)
  fun openConnectionWithJson(
    uri: Uri,
    postDataSizeByte: Int,
    method: HttpMethod
  ): HttpsURLConnection {
    val conn = openHttpsConnection(uri)
    conn.instanceFollowRedirects = true
    conn.requestMethod = method.name
    conn.connectTimeout = connectTimeoutMillis
    conn.readTimeout = readTimeoutMillis
    // set common http header for post
    conn.doOutput = true
    // set common http header
    conn.setRequestProperty("Accept-Encoding", "gzip")
    conn.setRequestProperty("User-Agent", userAgentGenerator.getUserAgent())
    conn.setRequestProperty("Content-Type", "application/json")
    conn.setRequestProperty("Content-Length", postDataSizeByte.toString())
    return conn
  }

  /**
   * Open a Http connection.
   *
   * @param uri The URI of the server.
   * @return An open Http connection.
   * @throws IOException If an I/O exception has occurred.
   */
  @Throws(IOException::class)
  fun openGetConnection(uri: Uri): HttpsURLConnection {
    val conn = openHttpsConnection(uri)
    conn.instanceFollowRedirects = true
    conn.requestMethod = HttpMethod.GET.name
    // set common http header
    conn.setRequestProperty("Accept-Encoding", "gzip")
    conn.setRequestProperty("User-Agent", userAgentGenerator.getUserAgent())
    conn.connectTimeout = connectTimeoutMillis
    conn.readTimeout = readTimeoutMillis
    return conn
  }

  /**
   * Open a Https connection.
   *
   * @param uri The Uri to connect to.
   * @return An open Https connection.
   * @throws IOException If an I/O exception has occurred.
   */
  fun openHttpsConnection(uri: Uri): HttpsURLConnection {
    // openConnection does not contact the server yet. An http URI gives a plain HttpURLConnection,
    // which fails the type check below.
    val urlConnection = URL(uri.toString()).openConnection()
    if (urlConnection is HttpsURLConnection) {
      return urlConnection
    }
    throw IllegalArgumentException("The scheme of the server url must be https.$uri")
  }

  /**
   * @param requestHeaders to apply to conn object.
   */
  fun setRequestHeaders(conn: HttpsURLConnection, requestHeaders: Map<String, String>) {
    for (headerEntry in requestHeaders.entries) {
      conn.setRequestProperty(headerEntry.key, headerEntry.value)
    }
  }

  /**
   * Make an API response based on HttpsURLConnection.
   *
   * @param conn An HTTPS connection.
   * @return An AicactusApiResponse that contains server response.
   * @see AicactusApiResponse
   */
  inline fun <reified T> getServiceResponse(conn: HttpsURLConnection): AicactusApiResponse<T> {
    // Reading responseCode sends the request and waits for the status. It sits outside the try, so
    // an IOException here becomes the caller's NETWORK_ERROR.
    val responseCode = conn.responseCode
    return try {
      // Branch order matters: 204 lies inside 200..299, so it must be tested first or it would
      // fall into the success branch. For example, 201 reaches else, and 404 reaches the range
      // branch.
      when (responseCode) {
        HttpsURLConnection.HTTP_BAD_REQUEST -> {
          val inputStream = getInputStreamFrom(conn)
          val reader = InputStreamReader(inputStream)
          val data = reader.readText()
          AicactusApiResponse.createAsError(
            AicactusApiResponseCode.INTERNAL_ERROR,
            AicactusApiError.createWithHttpResponseCode(responseCode, "Bad Request $data")
          )
        }
        HttpsURLConnection.HTTP_INTERNAL_ERROR -> {
          AicactusApiResponse.createAsError(
            AicactusApiResponseCode.SERVER_ERROR,
            AicactusApiError.createWithHttpResponseCode(responseCode, "Server Internal Error")
          )
        }
        HttpsURLConnection.HTTP_NO_CONTENT -> {
          AicactusApiResponse.createAsError(
            AicactusApiResponseCode.SERVER_ERROR,
            AicactusApiError.createWithHttpResponseCode(responseCode, "No Content")
          )
        }
        // Any other status outside 2xx is an HTTP failure, and its body is no response.
        !in 200..299 -> {
          AicactusApiResponse.createAsError(
            AicactusApiResponseCode.SERVER_ERROR,
            AicactusApiError.createWithHttpResponseCode(responseCode, "HTTP Error $responseCode")
          )
        }
        else -> {

          val inputStream = getInputStreamFrom(conn)
          val reader = InputStreamReader(inputStream)
          val data = reader.readText()
          // A String result returns the raw body unchanged; any other T is decoded by Gson from
          // the same text.
          if (T::class == String::class)
            AicactusApiResponse.createAsSuccess(data as T)
          else
            AicactusApiResponse.createAsSuccess(gson.fromJson(data, T::class.java))
        }
      }
    } catch (e: Exception) {
      // An IOException while reading the body gives NETWORK_ERROR tagged
      // HTTP_RESPONSE_PARSE_ERROR. Any other exception, such as a Gson decoding failure, gives
      // INTERNAL_ERROR.
      if (e is IOException) {
        AicactusApiResponse.createAsError(
          AicactusApiResponseCode.NETWORK_ERROR,
          AicactusApiError(
            e,
            AicactusApiError.ErrorCode.HTTP_RESPONSE_PARSE_ERROR
          )
        )
      } else {
        AicactusApiResponse.createAsError(
          AicactusApiResponseCode.INTERNAL_ERROR,
          AicactusApiError("Internal Server Error")
        )
      }
    }
  }

  fun getInputStreamFrom(conn: HttpsURLConnection): InputStream {
    val responseCode = conn.responseCode
    // Statuses below 400 are read from inputStream and the rest from errorStream. This is what
    // lets the 400 branch read the server's error text.
    val inputStream = if (responseCode < HttpsURLConnection.HTTP_BAD_REQUEST) conn.inputStream else conn.errorStream
    return when {
      // The stream is wrapped in GZIPInputStream only when the server reports gzip, even though
      // every request asks for it.
      isGzipUsed(conn) -> GZIPInputStream(inputStream)
      else -> inputStream
    }
  }

  private fun isGzipUsed(conn: HttpsURLConnection): Boolean {
    // A header can repeat, so every Content-Encoding value is checked, ignoring case. A null list
    // means the header is absent, and the method then returns false.
    val contentEncodings = conn.getHeaderFields()["Content-Encoding"]
    if (contentEncodings != null) {
      for (contentEncoding in contentEncodings) {
        if (contentEncoding.equals("gzip", ignoreCase = true)) {
          return true
        }
      }
    }
    return false
  }
}
