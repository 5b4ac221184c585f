/*
 * Gson fills it from the response body; a reply without seatbid leaves seatBids null.
 */
package io.vallavik.adnetwork.api

import com.google.gson.annotations.SerializedName
import io.vallavik.adnetwork.models.bid.Bid

/**
 * An OpenRTB 2.5 bid response.
 */
class BidResponse(@SerializedName("seatbid") val seatBids: List<SeatBid>?) {
    class SeatBid(@SerializedName("bid") val bids: List<Bid>)
}
