package io.vallavik.adnetwork.models.batch

import com.google.gson.JsonElement
import com.google.gson.annotations.SerializedName

/**
 * What one event carries beside the Batch fields; adData is sent as a JSON object.
 */
class BatchContext internal constructor(
    @SerializedName("adData") val adData: JsonElement,
    @SerializedName("library") internal val library: Library,
    @SerializedName("device") val device: Device,
    @SerializedName("network") internal val network: Network,
    @SerializedName("screen") val screen: Screen
)
