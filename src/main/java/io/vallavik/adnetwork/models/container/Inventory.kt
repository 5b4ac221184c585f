/*
 * Describes one ad slot of a container. format decides which ad types it takes, floorPrice sets
 * the lowest bid kept, metadata holds its size, video and passBack settings, and platforms lists
 * the DSPs it asks. BannerAdTest shows that a bid equal to the floor still wins.
 */
package io.vallavik.adnetwork.models.container

import com.google.gson.annotations.SerializedName

/**
 * A null format takes every ad type.
 */
data class Inventory(
    @SerializedName("id") val id: Int,
    @SerializedName("format") val format: String?,
    @SerializedName("floorPrice") val floorPrice: Double,
    @SerializedName("metadata") val metadata: Metadata,
    @SerializedName("platforms") val platforms: List<InventoryPlatform>?
)

/**
 * mimes is read from the key "mines", so the container JSON must use that spelling. Every field
 * defaults to null, so Metadata(passBack = url) sets only passBack, the page AdView loads when the
 * auction returns it instead of markup.
 */
data class Metadata(
    @SerializedName("width") val width: Int? = null,
    @SerializedName("height") val height: Int? = null,
    @SerializedName("mines") val mimes: List<String>? = null,
    @SerializedName("linearity") val linearity: Int? = null,
    @SerializedName("skip") val skip: Int? = null,
    @SerializedName("skipMin") val skipMin: Int? = null,
    @SerializedName("skipAfter") val skipAfter: Int? = null,
    @SerializedName("startDelay") val startDelay: Int? = null,
    @SerializedName("minBitrate") val minBitrate: Int? = null,
    @SerializedName("maxBitrate") val maxBitrate: Int? = null,
    @SerializedName("minDuration") val minDuration: Int? = null,
    @SerializedName("maxDuration") val maxDuration: Int? = null,
    @SerializedName("protocols") val protocols: List<Int>? = null,
    @SerializedName("loop") val loop: Int? = null,
    @SerializedName("passBack") val passBack: String? = null
)

/**
 * A DSP of one inventory; its url is filled from the container platform with the same id.
 */
data class InventoryPlatform(
    @SerializedName("id") val id: String,
    @SerializedName("name") val name: String?,
    @SerializedName("url") var url: String?,
    @SerializedName("directDeal") val directDeal: Int,
    @SerializedName("headerBidding") val headerBidding: Int
)
