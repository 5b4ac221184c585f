/*
 * Gson request body that holds the write key, the Batch list under the JSON key "batch", and the
 * send time; typeSDK defaults to "adnetwork".
 */
package io.vallavik.adnetwork.api

import com.google.gson.annotations.SerializedName
import io.vallavik.adnetwork.models.batch.Batch

data class BatchRequest(
    @SerializedName("writeKey") val writeKey: String,
    @SerializedName("batch") val batches: List<Batch>,
    @SerializedName("sentAt") val sentAt: String,
    @SerializedName("typeSDK") val typeSDK: String = "adnetwork"
)
