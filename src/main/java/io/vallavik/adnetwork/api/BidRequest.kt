/*
 * Gson writes it as the OpenRTB request body, each property under the key its SerializedName
 * gives; only id is set at construction, and the rest start null.
 */
package io.vallavik.adnetwork.api

import com.google.gson.annotations.SerializedName
import io.vallavik.adnetwork.models.bid.ApplicationInfo
import io.vallavik.adnetwork.models.bid.Device
import io.vallavik.adnetwork.models.bid.Impression
import io.vallavik.adnetwork.models.bid.User

/**
 * An OpenRTB 2.5 bid request.
 */
class BidRequest(@SerializedName("id") val id: String) {
    @SerializedName("imp") var impression: Array<Impression>? = null
    @SerializedName("device") var device: Device? = null
    @SerializedName("app") var app: ApplicationInfo? = null
    @SerializedName("user") var user: User? = null
    @SerializedName("ext") var extension: Map<String, Any>? = null
}
