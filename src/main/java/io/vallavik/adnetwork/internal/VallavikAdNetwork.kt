package io.vallavik.adnetwork.internal

import android.content.Context
import io.vallavik.adnetwork.api.CoreApiClient
import io.vallavik.adnetwork.api.Result
import io.vallavik.adnetwork.models.container.Container
import io.vallavik.adnetwork.utils.SingletonHolder
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The SDK's entry point: it loads the container that every ad request reads.
 */
class VallavikAdNetwork private constructor(val context: Context) {

    var container: Container? = null

    private val scope = CoroutineScope(Dispatchers.IO + Job())

    /**
     * Loads the container off the main thread and keeps it on success; the callback runs on the
     * main thread.
     */
    fun init(containerId: String, callback: (Result<Container>) -> Unit) {
        scope.launch {
            val response = CoreApiClient.getInstance(context).init(containerId)
            val loaded = response.responseData
            val result = if (response.isSuccess() && loaded != null) {
                container = loaded
                Result.Success(loaded)
            } else {
                Result.Error(response.errorData)
            }
            withContext(Dispatchers.Main) {
                callback(result)
            }
        }
    }

    companion object : SingletonHolder<VallavikAdNetwork, Context>(::VallavikAdNetwork)
}
