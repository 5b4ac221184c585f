/*
 * Device description mapped by Gson; the id, maker, model, name and type are all plain strings
 * under matching JSON keys.
 */
package io.vallavik.adnetwork.models.batch

import com.google.gson.annotations.SerializedName

data class Device(
    @SerializedName("id") val id: String,
    @SerializedName("manufacturer") val manufacturer: String,
    @SerializedName("model") val model: String,
    @SerializedName("name") val name: String,
    @SerializedName("type") val type: String
)
