/*
 * dispatchQueue is the only entry point. It reads the configurationID, device, network and screen
 * on the calling thread, and only the queue handling and the post run on the executor. With a
 * single worker, the queue needs no lock and events keep their dispatch order.
 */
package io.vallavik.adnetwork.internal

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import com.google.gson.JsonParser
import io.vallavik.adnetwork.api.BatchRequest
import io.vallavik.adnetwork.models.batch.Batch
import io.vallavik.adnetwork.models.batch.BatchContext
import io.vallavik.adnetwork.models.batch.BatchType
import io.vallavik.adnetwork.models.batch.Device
import io.vallavik.adnetwork.models.batch.Library
import io.vallavik.adnetwork.models.batch.Network
import io.vallavik.adnetwork.models.batch.Screen
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.UUID
import java.util.concurrent.Executors

/**
 * Queues bid events and sends them to the tags server as one BatchRequest, on its own thread.
 * Batches that fail to send stay queued and go with the next dispatch.
 */
class BatchController(private val context: Context) {

    private val serviceHttpClient = ServiceHttpClient.getInstance(context)
    /**
     * One thread runs the tasks one at a time in submission order, which keeps queue owned by a
     * single thread.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Touched on the executor's thread alone.
     */
    private val queue = mutableListOf<Batch>()

    fun dispatchQueue(type: BatchType, anonymousID: String, adData: String) {
        // A missing container does not stop the event; the writeKey then has no configurationID in
        // it.
        val writeKey = VallavikAdNetwork.getInstance(context).container?.configurationID.orEmpty()
        val batch = Batch(writeKey, anonymousID, UUID.randomUUID().toString(), "track", type.value, now())
        // adData that Gson cannot parse throws here, on the caller's thread, before anything is
        // queued.
        batch.context = BatchContext(
            JsonParser.parseString(adData),
            Library(version = Vallavik.instances.version),
            Device(anonymousID, Build.MANUFACTURER, Build.MODEL, Build.DEVICE, "android"),
            network(),
            context.resources.displayMetrics.let { Screen("${it.widthPixels}", "${it.heightPixels}") }
        )
        // Read here, so each dispatch goes to the tags server set when it was made.
        val uri = Uri.parse(ServiceHttpClient.TAGS_API_SERVER_BASE_URI)
        executor.execute {
            queue.add(batch)
            val batches = queue.toList()
            val response = serviceHttpClient.postWithJson<String>(
                uri,
                emptyMap(),
                serviceHttpClient.gson.toJson(BatchRequest(writeKey, batches, now()))
            )
            if (response.isSuccess()) {
                // Only this thread changes queue, so its first batches.size entries are still the
                // ones sent. For example, two earlier failures plus this batch post as three, and
                // all three are dropped.
                queue.subList(0, batches.size).clear()
            }
        }
    }

    private fun network(): Network {
        val connectivityManager = context.getSystemService(ConnectivityManager::class.java)
        // With no service or no active network, capabilities is null and both flags read "false".
        val capabilities = connectivityManager?.getNetworkCapabilities(connectivityManager.activeNetwork)
        return Network(
            "${capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true}",
            "${capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true}"
        )
    }

    /**
     * A new formatter is made on each call because SimpleDateFormat is not thread-safe and now()
     * runs on both threads. It gives UTC with milliseconds and a literal Z.
     */
    private fun now(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
}
