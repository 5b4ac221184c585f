/*
 * One OpenRTB imp: banner, video and native hold its format, and ext carries prebid plus the
 * container and inventory ids under aicactusAds.
 */
package io.vallavik.adnetwork.models.bid

import com.google.gson.annotations.SerializedName

class Impression(@SerializedName("id") val id: String) {
    @SerializedName("banner") var banner: Banner? = null
    @SerializedName("video") var video: Video? = null
    @SerializedName("native") var native: Native? = null
    @SerializedName("ext") var extension: Extension? = null

    class Extension {
        @SerializedName("prebid") var preBid: PreBid? = null
        @SerializedName("aicactusAds") var aicactusAds: AiCactusAd? = null

        class AiCactusAd {
            @SerializedName("containerId") var containerId: Int? = null
            @SerializedName("inventoryId") var inventoryId: Int? = null
            /**
             * The type is List<Any>, so Gson writes whatever objects are put in it.
             */
            @SerializedName("headerBids") var headerBids: List<Any>? = null
        }
    }
}
