/*
 * Gson models for OpenRTB's banner, video, native, user and bid objects. Every key comes from
 * SerializedName, and the nullable vars stay null until set.
 */
package io.vallavik.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

/**
 * It has no fields, so once set it is written as an empty object.
 */
class PreBid

class Banner {
    @SerializedName("w") var width: Int? = null
    @SerializedName("h") var height: Int? = null
}

/**
 * Holds the same video settings as Inventory Metadata, under OpenRTB's lowercase keys.
 */
class Video {
    @SerializedName("w") var width: Int? = null
    @SerializedName("h") var height: Int? = null
    @SerializedName("mimes") var mimes: List<String>? = null
    @SerializedName("linearity") var linearity: Int? = null
    @SerializedName("skip") var skip: Int? = null
    @SerializedName("skipmin") var skipMin: Int? = null
    @SerializedName("skipafter") var skipAfter: Int? = null
    @SerializedName("startdelay") var startDelay: Int? = null
    @SerializedName("minbitrate") var minBitrate: Int? = null
    @SerializedName("maxbitrate") var maxBitrate: Int? = null
    @SerializedName("minduration") var minDuration: Int? = null
    @SerializedName("maxduration") var maxDuration: Int? = null
    @SerializedName("protocols") var protocols: List<Int>? = null
    @SerializedName("loop") var loop: Int? = null
}

/**
 * request is the native ad request as a JSON string, as OpenRTB 2.5 sends it.
 */
class Native(@SerializedName("request") val request: String)

class User(@SerializedName("id") var id: String? = null)

/**
 * A bid can arrive without adm, so adMarkup is nullable.
 */
class Bid(
    @SerializedName("id") val id: String,
    @SerializedName("impid") val impressionId: String,
    @SerializedName("price") val price: Double,
    @SerializedName("adm") val adMarkup: String?
)
