/*
 * One event record mapped by Gson, with anonymousID written as "anonymousId"; the constructor sets
 * its identity fields, while context stays null until it is assigned after construction.
 */
package io.vallavik.adnetwork.models.batch

import com.google.gson.annotations.SerializedName

data class Batch(
    @SerializedName("writeKey") val writeKey: String,
    @SerializedName("anonymousId") val anonymousID: String,
    @SerializedName("messageId") val messageId: String,
    @SerializedName("type") val type: String,
    @SerializedName("name") val name: String,
    @SerializedName("timestamp") val timestamp: String
) {
    @SerializedName("context") var context: BatchContext? = null
}
