/*
 * Screen size mapped by Gson, with width and height held as strings rather than numbers.
 */
package io.vallavik.adnetwork.models.batch

import com.google.gson.annotations.SerializedName

data class Screen(
    @SerializedName("width") val width: String,
    @SerializedName("height") val height: String
)
