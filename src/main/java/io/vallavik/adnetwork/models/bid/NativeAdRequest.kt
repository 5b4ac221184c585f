/*
 * Models the assets a native request asks for; Example builds an array of Asset.Request and passes
 * it to requestNativeAd.
 */
package io.vallavik.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

class NativeAdRequest(@SerializedName("assets") val assets: Array<Asset.Request>)

/**
 * OpenRTB native assets: a request sets one of title, img or data.
 */
class Asset {
    /**
     * required defaults to 0; Example sets 1 for its title, and the kinds it does not use stay
     * null.
     */
    class Request(
        @SerializedName("id") val id: Int,
        @SerializedName("required") val required: Int = 0,
        @SerializedName("title") val title: Title? = null,
        @SerializedName("img") val img: Image? = null,
        @SerializedName("data") val data: Data? = null
    )

    class Title(@SerializedName("len") val len: Int)

    class Image(
        @SerializedName("type") val type: Int,
        @SerializedName("w") val w: Int,
        @SerializedName("h") val h: Int
    )

    /**
     * len is optional here, unlike Title's.
     */
    class Data(
        @SerializedName("type") val type: Int,
        @SerializedName("len") val len: Int? = null
    )
}
