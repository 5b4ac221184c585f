package io.vallavik.adnetwork.models.container

import com.google.gson.annotations.SerializedName

/**
 * The ad settings that the core API serves for one container id.
 */
data class Container(
    @SerializedName("id") val id: Int,
    @SerializedName("configurationID") val configurationID: String,
    @SerializedName("core") val core: Core,
    @SerializedName("inventories") val inventories: List<Inventory>,
    @SerializedName("platforms") val platforms: List<Platform>?
)

data class Core(
    @SerializedName("url") val url: String
)

/**
 * A DSP of the container; inventories name it by id.
 */
data class Platform(
    @SerializedName("id") val id: String,
    @SerializedName("url") val url: String?
)
